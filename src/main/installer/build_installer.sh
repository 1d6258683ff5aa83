#!/bin/sh
# Builds Install.pkg and Uninstall.pkg from "Installer data" and product_install/product_uninstall; $1 is the product's fully qualified name.
set -e
name=$1
[ -n "$name" ] || { echo "usage: build_installer.sh <fully qualified name>" >&2; exit 1; }
cd "$(dirname "$0")"
location=/tmp/$name
rm -rf build
for command in install hostinstall uninstall hostuninstall; do
    id=$name.$command.pkg
    [ "$command" != hostinstall ] || id=$name.hosting.pkg
    mkdir -p "build/scripts-$command"
    printf '#!/bin/sh\ncd "%s" && exec /usr/bin/java -jar installer.jar %s\n' "$location" "$command" > "build/scripts-$command/postinstall"
    chmod +x "build/scripts-$command/postinstall"
    pkgbuild --root "Installer data" --identifier "$id" --install-location "$location" --scripts "build/scripts-$command" "build/$command.pkg"
done
productbuild --distribution product_install/distribution.xml --resources product_install/resources --package-path build Install.pkg
productbuild --distribution product_uninstall/distribution.xml --resources product_uninstall/resources --package-path build Uninstall.pkg
rm -rf build
