#!/usr/bin/env bash
# Prepares what the Maven build can't do itself, before it starts (Maven resolves system paths first):
# 1. fetches the Android libraries (AARs) listed in android-libs/pom.xml;
# 2. puts all their classes into target/aar/android-libs.jar, which pom.xml names as a system dependency;
# 3. runs Debian's aapt over the app's res/ and the libraries' res/, making R.java for the app and for every
#    library package (target/generated-sources/r) and the resource APK that Robolectric loads (target/resources.ap_);
# 4. merges the app's and the libraries' assets into target/assets, which the resource APK holds too.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=target/aar
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$out/android-libs.jar" ] || [ android-libs/pom.xml -nt "$out/android-libs.jar" ]; then
    rm -rf target/aars "$out"
    mvn -q -f android-libs/pom.xml dependency:copy-dependencies \
        -DoutputDirectory="$root/target/aars" -Dmdep.prependGroupId=true
    mkdir -p "$out/classes"
    for aar in target/aars/*.aar; do
        name=$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$out/$name"
        for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
        done
    done
    rm -rf "$out/classes/META-INF"
    jar cf "$out/android-libs.jar" -C "$out/classes" .
    rm -rf "$out/classes"
fi

# Library resources. The androidx 1.0 libraries (which the AndroidX-era Lottie, Nordic DFU, Play services and
# Firebase packages bring) hold the same resource names as support library 28, with formats that clash: only
# their R classes are made, from the support library's resources.
res_args=()
packages=()
for dir in "$out"/*/; do
    dir=${dir%/}
    [ -f "$dir/AndroidManifest.xml" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    case $(basename "$dir") in androidx.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# Assets: the app's own and the libraries' (ThreeTenABP's time zone data), as a merged folder for Robolectric.
rm -rf target/assets
mkdir -p target/assets
for dir in src/main/assets "$out"/*/assets; do
    [ -d "$dir" ] && cp -r "$dir"/. target/assets/
done

rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A target/assets \
    --extra-packages "$extra" \
    -I "$framework" \
    -J target/generated-sources/r -F target/resources.ap_
