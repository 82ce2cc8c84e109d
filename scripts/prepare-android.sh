#!/usr/bin/env bash
# prepare-android.sh CAPACITOR_DIR TARGET_DIR BASEDIR FRAMEWORK_RES_APK STUB_KEYSTORE
# Runs in generate-sources, after maven-dependency-plugin copied the AARs into target/*aar-files/.
set -euo pipefail
CAP=$1; T=$2; B=$3; FW=$4; KS=$5
[ -d "$CAP/src/main/java" ] || { echo "Capacitor not found in $CAP: run npm ci first" >&2; exit 1; }
# 1. unzip the AARs
for kind in aar test-aar; do
  [ -d "$T/$kind-files" ] || continue
  for f in "$T/$kind-files"/*.aar; do
    d="$T/${kind}s/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; fi
  done
done
# 2. AAR classes -> target/classes (compile class path and test run time class path)
mkdir -p "$T/classes"
for a in "$T"/aars/*/; do
  for j in "$a"classes.jar "$a"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$T/classes" || [ $? -eq 11 ]; fi
  done
done
# 3. library res copies in the form aapt v1 reads
rm -rf "$T/lib-res"; mkdir -p "$T/lib-res"
RES_ARGS=(-S "$B/src/main/res" -S "$CAP/src/main/res")
PKGS=(com.getcapacitor.android)
for a in "$T"/aars/*/; do
  n=$(basename "$a")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
    cp -r "$a/res" "$T/lib-res/$n"
    { grep -rl '<id name=' "$T/lib-res/$n" || true; } | while read -r f; do
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' "$f"
    done
    # android:lStar is API 31, unknown to the framework-res aapt links against
    { grep -rl 'lStar' "$T/lib-res/$n" || true; } | while read -r f; do
      sed -i -e 's/android:lStar="[^"]*"//g' -e '/<item name="android:lStar"/d' -e '/<attr name="android:lStar"\/>/d' "$f"
    done
    RES_ARGS+=(-S "$T/lib-res/$n")
  fi
done
# 4. merged assets: Capacitor's native-bridge.js and the app's own
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
cp -r "$CAP/src/main/assets/." "$T/merged-assets/"
cp -r "$B/src/main/assets/." "$T/merged-assets/"
# 5. aapt link; public.xml keeps R.java's ids, and the first commit's R.java stays the app's R
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'io.evvero.reborn' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I "$FW" "${RES_ARGS[@]}" -A "$T/merged-assets" \
  --extra-packages "$EXTRA" -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/io/evvero/reborn/R.java"
# 6. Robolectric's view of the build
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_resource_apk=$T/resources.ap_
android_custom_package=io.evvero.reborn
P
# 7. the stub proxy's self-signed key, which the test JVM also trusts
[ -f "$KS" ] || keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 -keystore "$KS" \
  -storepass stubpass -keypass stubpass >/dev/null 2>&1
