#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin listed in <target>/aars.txt:
# classes.jar (and libs/*.jar) into <target>/classes (compile scope) or <target>/test-classes
# (test scope), and res/, R.txt and AndroidManifest.xml into <target>/aar/<group>_<artifact>/.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-classes" "$target/aar"
grep -oE '[^ ]+:aar:[^ ]+' "$target/aars.txt" | while IFS= read -r line; do
    IFS=: read -r group artifact _ version scope file <<< "$line"
    case "$scope" in test) out=$target/test-classes ;; *) out=$target/classes ;; esac
    dir=$target/aar/${group}_${artifact}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$file" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit code 11: a jar that holds only META-INF (an umbrella AAR such as support-v4)
        if [ -f "$jar" ]; then unzip -q -n "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; fi
    done
    echo "$scope" > "$dir/scope"
done
