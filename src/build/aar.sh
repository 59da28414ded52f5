#!/bin/bash
# Maven puts no AAR on a class path: unpack each AAR that copy-dependencies put in target/aar,
# put its classes on the class path, and let Debian's aapt make R from the app's and the AARs'
# resources, with the resource apk and the config that Robolectric reads; make the server
# replacement's TLS key.
set -e
cd "$(dirname "$0")/../.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x
RES=()
PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  # the test runner's AARs go to the test class path only
  case "$name" in androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x "META-INF/*" 2>/dev/null || true
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    # androidx repeats the support library's resources: its R takes the support library's values
    case "$name" in androidx.*) ;; *) RES+=(-S "$dir/res") ;; esac
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"
# src/main/java holds site.talk.aqua.Manifest already
rm -f $T/generated-sources/r/site/talk/aqua/Manifest.java
# the server replacement's TLS key and certificate for 127.0.0.1 (stubs/server)
[ -f $T/site-server.p12 ] || keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=127.0.0.1 -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 \
  -keystore $T/site-server.p12 -storepass site-server -keypass site-server 2>/dev/null
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=site.talk.aqua
EOF
