#!/usr/bin/env bash
# Does for the Maven build what Maven can't: unpacks the AARs that the pom copied to target/aar
# (classes into target/classes), makes the resource table and the libraries' R classes with
# Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/unpacked $T/gen $T/assets $T/test-classes/com/android/tools

res_args=()
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt 1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/android:lStar/d' {} +
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf $T/classes/module-info.class $T/classes/META-INF/versions

aapt package -f --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK -A $T/assets -F $T/resources.ap_ -m -J $T/gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's own R.java is committed; only the libraries' R classes are compiled here.
find $T/gen -name R.java ! -path '*/com/obsalix/kitchen/*' > $T/gen/sources.txt
javac -nowarn -d $T/classes @$T/gen/sources.txt

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obsalix.kitchen
PROPS
