#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes, and
# links the app's, Capacitor's ($1) and the AARs' res and assets with Debian's aapt into
# target/app.apk and the R classes. Run by Maven from generate-sources.
set -e
cap=$1
cd target
res="-S ../src/main/res -S $cap/res"
pkgs=com.getcapacitor.android
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # aapt (1) reads neither aapt2's <id name=.../> nor android:lStar (newer than its framework).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/name="android:lStar"/format="float" name="android_lStar"/g' {} +
        res="$res -S $dir/res"
    fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
rm -rf assets && mkdir -p assets generated-sources/r
cp -r ../src/main/assets/. "$cap/assets/." assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -A assets \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$pkgs"
