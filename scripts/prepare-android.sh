#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin listed, puts
# their classes on the class paths, and links the app's resources with theirs through aapt into
# target/app.ap_, for Robolectric. Needs unzip and aapt (Debian's aapt, android-framework-res).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$gen"

unpack() { # aar file, class folder; prints the package of an AAR with resources
    local aar=$1 dest=$2 dir
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$dest"
    for jar in "$dir"/libs/*.jar; do [[ -f $jar ]] && unzip -qo "$jar" -d "$dest"; done
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        # API 29's framework lacks android:lStar, and aapt v1 reads no <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<attr name="android:lStar"/>##g' \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1
    fi
    return 0
}

IFS=: read -r -a main_aars < "$target/aars-main.txt" || true
IFS=: read -r -a test_aars < "$target/aars-test.txt" || true
packages=() res=()
for aar in "${main_aars[@]}"; do
    pkg=$(unpack "$aar" "$target/classes")
    if [[ -n $pkg ]]; then packages+=("$pkg"); res+=(-S "$target/aar/$(basename "$aar" .aar)/res"); fi
done
for aar in "${test_aars[@]}"; do
    [[ " ${main_aars[*]} " == *" $aar "* ]] || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" -J "$gen" -F "$target/app.ap_" --extra-packages "$extra"
# The committed R.java is compiled as it is; public.xml gives aapt the same numbers.
rm -f "$gen/com/jaldanex/umbra/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.jaldanex.umbra
EOF
