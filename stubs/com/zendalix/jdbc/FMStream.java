// Stand-in for FileMaker's JDBC driver stream (com.zendalix.jdbc.FMStream): the stand-in talks to no server, so it carries nothing
package com.zendalix.jdbc;

public class FMStream {
}
