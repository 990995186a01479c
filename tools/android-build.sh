#!/bin/sh
# Build step (called by pom.xml): unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, generates R and target/resources.ap_ with Debian's aapt, and makes
# the shop stand-in's TLS key (target/shop.p12) if it is missing.
set -e
T=target
rm -rf $T/aar-unpacked
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r
RES=""
PKGS=""
for aar in $T/aar/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PKGS="$PKGS:$pkg"
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    -F $T/resources.ap_ --extra-packages "${PKGS#:}"
if [ ! -f $T/shop.p12 ]; then
    keytool -genkeypair -alias shop -keyalg RSA -keysize 2048 -validity 3650 -dname CN=shop.example \
        -ext SAN=dns:shop.example -storetype PKCS12 -keystore $T/shop.p12 \
        -storepass changeit -keypass changeit
fi
