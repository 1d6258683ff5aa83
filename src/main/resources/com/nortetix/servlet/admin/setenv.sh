# catalina.sh runs from CATALINA_BASE/bin; CATALINA_HOME is the Tomcat unpacked beside the base.
for dir in "$CATALINA_BASE"/../apache-tomcat*; do
  if [ -f "$dir/bin/catalina.sh" ]; then
    CATALINA_HOME=`cd "$dir" && pwd`
    break
  fi
done
