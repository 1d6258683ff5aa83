#!/bin/bash
# Stand-in for the macOS host (run as root, idempotent): Apache with /etc/apache2/httpd.conf, the /Library folders, FileMaker Server's tree, launchctl, authopen, and Tomcat 7.0.109 for Tomcat 6.0.36.
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
tomcat_version=7.0.109
home360=/Library/360Works
fms="/Library/FileMaker Server"

missing=()
for pkg in apache2 unzip curl; do
  dpkg -s "$pkg" >/dev/null 2>&1 || missing+=("$pkg")
done
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
fi

conf=/etc/apache2/httpd.conf
touch "$conf"
for line in "ServerName 127.0.0.1" "LoadModule proxy_module /usr/lib/apache2/modules/mod_proxy.so" \
    "LoadModule proxy_ajp_module /usr/lib/apache2/modules/mod_proxy_ajp.so"; do
  grep -qxF "$line" "$conf" || echo "$line" >> "$conf"
done
grep -qxF "Include $conf" /etc/apache2/apache2.conf || echo "Include $conf" >> /etc/apache2/apache2.conf
grep -qx 'Listen 80' /etc/apache2/ports.conf || echo 'Listen 80' >> /etc/apache2/ports.conf

mkdir -p "$home360" /Library/LaunchDaemons /Applications /System
mkdir -p "$fms/Web Publishing/publishing-engine/jwpc-tomcat/conf" "$fms/Admin/admin-helper/WEB-INF/conf" "$fms/Data/Databases"
[ -f "$fms/Admin/admin-helper/WEB-INF/conf/mod_proxy.conf" ] || echo "# FileMaker Server Web Publishing Engine forwarding" > "$fms/Admin/admin-helper/WEB-INF/conf/mod_proxy.conf"

install -m 755 "$stubs/launchctl" /bin/launchctl
agent=$(mktemp -d)
javac -d "$agent" "$stubs/macos/OsNameAgent.java"
printf 'Premain-Class: macos.OsNameAgent\n' > "$agent/manifest"
jar --create --file /usr/local/lib/macos-agent.jar --manifest "$agent/manifest" -C "$agent" macos
rm -rf "$agent"
install -D -m 755 "$stubs/authopen" /usr/libexec/authopen

tomcat="$home360/apache-tomcat-$tomcat_version"
if [ ! -f "$tomcat/bin/catalina.sh" ]; then
  zip="$HOME/.m2/repository/org/apache/tomcat/tomcat/$tomcat_version/tomcat-$tomcat_version.zip"
  [ -f "$zip" ] || mvn -q dependency:get -Dartifact="org.apache.tomcat:tomcat:$tomcat_version:zip"
  unzip -q -o "$zip" -d "$home360"
fi
chmod +x "$tomcat"/bin/*.sh
webxml="$tomcat/webapps/manager/WEB-INF/web.xml"
if ! grep -q '<url-pattern>/list</url-pattern>' "$webxml"; then
  patterns='<url-pattern>/list</url-pattern><url-pattern>/deploy</url-pattern><url-pattern>/start</url-pattern><url-pattern>/stop</url-pattern><url-pattern>/undeploy</url-pattern>'
  sed -i -e '/<servlet-name>Manager<\/servlet-name>/{n;s#<url-pattern>/text/\*</url-pattern>#&'"$patterns"'#}' \
    -e '/<web-resource-name>Text Manager interface/{n;s#<url-pattern>/text/\*</url-pattern>#&'"$patterns"'#}' "$webxml"
  [ "$(grep -o '<url-pattern>/list</url-pattern>' "$webxml" | wc -l)" -eq 2 ] || { echo "Could not map the manager at Tomcat 6's URLs in $webxml" >&2; exit 1; }
fi

apachectl -t
if curl -s -o /dev/null http://127.0.0.1/; then apachectl graceful; else apachectl start; fi
for _ in $(seq 50); do curl -s -o /dev/null http://127.0.0.1/ && break; sleep 0.2; done
curl -s -o /dev/null http://127.0.0.1/ || { echo "Apache does not answer on http://127.0.0.1/" >&2; exit 1; }
echo "macOS stand-in ready: Apache on port 80, Tomcat at $tomcat"
