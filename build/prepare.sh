#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes
# on the class path (target/classes; androidx.test ones in target/test-classes), makes R for the app
# and every library with one aapt call, writes Robolectric's test_config.properties, makes the
# TLS certificate of the stand-in backend with keytool, and drops from Robolectric's copy of
# android-all the old org.apache.http classes that would shadow httpclient 4.5's in the sandbox.
set -e
out=$1
framework=$2
cd "$(dirname "$0")/.."
res=()
pkgs=()
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    case $(basename "$dir") in
        androidx.test.*) classes=$out/test-classes ;;
        *) classes=$out/classes ;;
    esac
    mkdir -p "$classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalsano.jalsano
PROPS

if [ ! -f "$out/backend.jks" ]; then
    hosts=$(grep -o '[a-z][-a-z.]*' stubs/backend/hosts | sed 's/^/dns:/' | paste -sd,)
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend \
        -ext "SAN=$hosts" -keystore "$out/backend-key.jks" -storepass jalsano -keypass jalsano
    keytool -exportcert -alias backend -keystore "$out/backend-key.jks" -storepass jalsano -file "$out/backend.cer"
    keytool -importcert -noprompt -alias backend -file "$out/backend.cer" -keystore "$out/backend.jks" -storepass jalsano
fi

zip -qd "$out"/robolectric/android-all-*.jar 'org/apache/http/*' > /dev/null || [ $? = 12 ]
