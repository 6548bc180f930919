#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs, makes R and the resources apk with aapt,
# writes Robolectric's test config, puts OpenCV's native for this machine on the library path and makes
# the content stand-in's certificate.
set -euo pipefail
base=$1
out=$2
cd "$base"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools" "$out/native"

res_args=()
packages=()
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar-x/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.brisatix.backgroundchanger
PROPS

case "$(uname -m)" in
    aarch64|arm64) arch=ARMv8 ;;
    *) arch=x86_64 ;;
esac
if [ ! -f "$out/native/libopencv_java3.so" ]; then
    unzip -q -o -j "$out"/opencv/opencv-*.jar "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d "$out/native"
    mv "$out/native/libopencv_java490.so" "$out/native/libopencv_java3.so"
fi

if [ ! -f "$out/truststore.p12" ]; then
    keytool -genkeypair -alias content -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -noprompt
    keytool -exportcert -alias content -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
    keytool -importcert -alias content -file "$out/server.cer" -keystore "$out/truststore.p12" -storetype PKCS12 \
        -storepass changeit -noprompt
fi
