#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for, before the compile:
#   1. unpacks the AARs (copied to target/aar by maven-dependency-plugin) and puts their classes among the
#      app's classes, as an APK holds its libraries, so that they are on the compile and test class path;
#   2. links the app's resources with the AARs' ones through Debian's aapt: R with final ids (compiled
#      into the classes), and
#      resources.ap_ that Robolectric reads (com/android/tools/test_config.properties);
#   3. copies the sources less those listed in scripts/excluded-sources.txt (or the
#      list given as the second argument);
#   4. builds the native analysis stand-in (stubs/native) for this machine.
# Usage: prepare.sh <build dir> [excluded sources list]
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
excluded=${2:-$root/scripts/excluded-sources.txt}
aar=$out/aar

# 1. AAR classes
mkdir -p "$out/classes"
for file in "$aar"/*.aar; do
    rm -rf "${file%.aar}" && mkdir -p "${file%.aar}" && (cd "${file%.aar}" && jar xf "$file")
done
for jar in "$aar"/*/classes.jar "$aar"/*/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out/classes" && jar xf "$jar")
done
rm -rf "$out/classes/META-INF"

# 2. resources
res_args=() packages=()
for lib in "$aar"/*/; do
    [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
# R classes are compiled here, not handed to the compilers as sources: Kotlin would then take the
# libraries' packages (android.support.v4 ...) from sources and miss their nested classes.
javac -nowarn --release 8 -d "$out/classes" $(find "$out/generated-sources/r" -name R.java)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=cn.allenex.naptime
PROPS

# 3. sources
rm -rf "$out/src" && mkdir -p "$out/src"
cp -r "$root/src/main/java/." "$out/src/"
{ grep -v '^\s*\(#\|$\)' "$excluded" || true; } | while read -r file; do
    rm -f "$out/src/${file#src/main/java/}"
done

# 4. native stand-in
mkdir -p "$out/native"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
if [ -f "$root/stubs/native/naptime.c" ]; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$out/native/libnaptime.so" "$root/stubs/native/naptime.c"
fi
