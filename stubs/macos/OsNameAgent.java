// Stand-in for running on macOS: a Java agent that sets os.name to "Mac OS X" after the JDK has loaded its Linux socket and font classes (-Dos.name alone breaks sockets and fonts on Linux).
package macos;

public class OsNameAgent {
    public static void premain(String args) throws Exception {
        Class.forName("jdk.net.ExtendedSocketOptions");
        Class.forName("sun.font.FontUtilities");
        System.setProperty("os.name", "Mac OS X");
    }
}
