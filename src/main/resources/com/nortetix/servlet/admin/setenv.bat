rem catalina.bat runs from CATALINA_BASE\bin; CATALINA_HOME is the Tomcat unpacked beside the base.
for /d %%i in ("%CATALINA_BASE%\..\apache-tomcat*") do if exist "%%~fi\bin\catalina.bat" set "CATALINA_HOME=%%~fi"
