#!/usr/bin/env bash
# Android side of the build, run by Maven (generate-resources): unpacks the AARs that
# maven-dependency-plugin copied, makes R classes and target/resources.ap_ with aapt, and
# tells Robolectric where they are.  Usage: android.sh <maven local repository>
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK="$1/org/robolectric/android-all/14-robolectric-10818077/android-all-14-robolectric-10818077.jar"

unpack() { # <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        dir=$T/aar/$(basename "$aar" .aar)
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        rm -f "$2"/module-info.class "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
        # Debian's aapt knows <item type="id">, not the short <id> tag.
        if [ -d "$dir/res" ]; then
            grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's/<id name=\("[^"]*"\)[^/]*\/>/<item type="id" name=\1\/>/g' || true
        fi
    done
}
mkdir -p $T/classes $T/test-classes
unpack $T/aars $T/classes
unpack $T/aars-test $T/test-classes

packages=() resdirs=()
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    if [ -s "$dir/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
    if [ -d "$dir/res" ]; then resdirs+=(-S "$dir/res"); fi
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -m -f --auto-add-overlay --no-version-vectors -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -I "$FRAMEWORK" \
    -J $T/generated-sources/r -F $T/resources.ap_
find $T/generated-sources/r -name R.java > $T/r-sources.txt
javac -nowarn --release 17 -d $T/classes @$T/r-sources.txt

config=$T/test-classes/com/android/tools
mkdir -p $config
cat > $config/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example
PROPS
