#!/usr/bin/env bash
# Runs Debian's aapt over the SDK's resources and the support AARs' res/ (unpacked by android-deps):
#  1. R.java for io.didomi.sdk into <target>/generated-sources/r, and the AARs' R classes
#     (needed at run time only) into <target>/generated-test-sources/r;
#  2. the resource package that Robolectric loads (the host app's manifest gives its theme), with
#     the SDK's and the host app's assets inside, and com/android/tools/test_config.properties for it.
# The host app is the tests' one (src/test) unless its manifest, assets folder and package follow.
set -euo pipefail
root=$1 aars=$2 target=$3
manifest=${4:-$root/src/test/AndroidManifest.xml} assets=${5:-$root/src/test/assets} package=${6:-io.didomi.sdk}
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S "$root/src/main/res")
packages=()
declare -A seen=()
for dir in "$aars"/*/; do
    if [ -d "$dir/res" ]; then
        sum=$(cd "$dir/res" && find . -type f -exec md5sum {} + | sort | md5sum)
        # a byte-identical res tree is fed once: aapt rejects a second copy
        [ -z "${seen[$sum]:-}" ] && res_args+=(-S "$dir/res")
        seen[$sum]=1
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
gen=$target/generated-sources/r testgen=$target/generated-test-sources/r tmp=$target/aapt
rm -rf "$gen" "$testgen" "$tmp" && mkdir -p "$gen/io/didomi" "$testgen" "$tmp" "$target/test-classes/com/android/tools"
common=(package -f --auto-add-overlay --non-constant-id -I "$framework" "${res_args[@]}" -A "$root/src/main/assets")
aapt "${common[@]}" -m -M "$root/src/main/AndroidManifest.xml" --extra-packages "$extra" -J "$testgen"
mv "$testgen/io/didomi/sdk" "$gen/io/didomi/sdk"
# the host app's own assets (its didomi_config.json)
aapt "${common[@]}" -A "$assets" -m -M "$manifest" --extra-packages io.didomi.sdk -J "$tmp" -F "$target/resources.ap_"
# both runs must give the same ids, or the compiled R would not match the resource package
ids() { grep -E '^\s*(public static|0x)' "$1"; }
cmp -s <(ids "$tmp/io/didomi/sdk/R.java") <(ids "$gen/io/didomi/sdk/R.java")
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
