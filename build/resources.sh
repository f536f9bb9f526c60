#!/usr/bin/env bash
# Links the app's resources with those of its AARs and generates R for every package that uses it.
# Run by Maven in generate-sources, after copy-dependencies has put the AARs in target/aars.
set -euo pipefail
out=target/generated-sources/r
rm -rf target/aar "$out" && mkdir -p target/aar "$out" target/classes
res_args=()
packages=bvr.cinemapichollu.videos:unnamed
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages:$package
    case "$package" in
        androidx.*|android.arch.*) ;;
        *) [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;;
    esac
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out" --extra-packages "$packages" -F target/resources.ap_
