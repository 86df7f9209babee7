#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, links their res with Capacitor's and the app's
# through aapt2 into target/ressourcen.ap_ and writes the R classes that the libraries read.
set -euo pipefail
cd "$(dirname "$0")"
ziel=target
kapazitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf $ziel/aar $ziel/flach $ziel/generated-sources/r
mkdir -p $ziel/aar $ziel/flach $ziel/generated-sources/r $ziel/classes $ziel/test-classes

# Klassen jedes AAR auf den Klassenpfad, Ressourcen kompilieren
pakete=()
for aar in $ziel/aars/*.aar; do
    name=$(basename "$aar" .aar)
    ordner=$ziel/aar/$name
    unzip -qo "$aar" -d "$ordner"
    # Robolectric brings these test libraries as AARs
    case $name in
        monitor-*|espresso-idling-resource-*) klassen=$ziel/test-classes ;;
        *) klassen=$ziel/classes ;;
    esac
    for jar in "$ordner"/classes.jar "$ordner"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $klassen
    done
    if [ -d "$ordner/res" ]; then
        aapt2 compile --dir "$ordner/res" -o $ziel/flach/$name.zip
        pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$ordner/AndroidManifest.xml")")
    fi
done
aapt2 compile --dir $kapazitor/res -o $ziel/flach/capacitor.zip
aapt2 compile --dir src/main/res -o $ziel/flach/app.zip

# Die festen Ids der eingecheckten R-Klassen bleiben im Ressourcenpaket gleich
awk '/static final class/ { typ = $5 }
     /public static int/ { split($4, a, "="); name = a[1]; sub(";", "", a[2])
         if (typ == "style") gsub("_", ".", name)
         printf "com.selvitro.app:%s/%s = 0x%08x\n", typ, name, a[2] }' \
    $(find src/main/java -name R.java) | sort -u > $ziel/stabile-ids.txt

overlays=()
for zip in $ziel/flach/*.zip; do
    [ "$zip" = $ziel/flach/app.zip ] || overlays+=(-R "$zip")
done
aapt2 link -o $ziel/ressourcen.ap_ -I $ziel/android-all.jar \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R $ziel/flach/app.zip \
    --stable-ids $ziel/stabile-ids.txt -A $kapazitor/assets -A src/main/assets \
    --java $ziel/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${pakete[*]}")"

# Robolectric liest hier Manifest und Ressourcenpaket
mkdir -p $ziel/test-classes/com/android/tools
cat > $ziel/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$ziel/ressourcen.ap_
android_custom_package=com.selvitro.app
EOF
