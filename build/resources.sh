#!/usr/bin/env bash
# Does the Android tools' part of the build: unpacks the AARs that Maven copied to target/aars
# (classes into target/classes), links src/main/res and theirs with Debian's aapt into R.java and a
# resource apk, tells Robolectric where they are, and makes the login server stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/stubs
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then
        # Debian's aapt rejects <id name="x"/>
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
PROPS
if [ ! -f $t/stubs/truststore.p12 ]; then
    keytool -genkeypair -alias server -keyalg RSA -validity 36500 -dname CN=server.example \
        -ext SAN=dns:server.example -keystore $t/stubs/server.p12 -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias server -keystore $t/stubs/server.p12 -storepass changeit -file $t/stubs/server.cer
    keytool -importcert -noprompt -alias server -file $t/stubs/server.cer \
        -keystore $t/stubs/truststore.p12 -storetype PKCS12 -storepass changeit
fi
