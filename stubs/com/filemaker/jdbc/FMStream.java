// Stand-in for FileMaker's JDBC driver stream (com.filemaker.jdbc.FMStream): the stand-in talks to no server, so it carries nothing
package com.filemaker.jdbc;

public class FMStream {
}
