#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, res/ for aapt), makes the R classes
# with Debian's aapt and writes the config that tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

unpack() { # aar folder, unpack folder, class output folder
    for f in "$1"/*.aar; do
        [ -e "$f" ] || continue
        d=$2/$(basename "$f" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$f")
            # aapt v1 reads neither <id> tags nor a format on android: attributes
            [ -f "$d/res/values/values.xml" ] && sed -i -E \
                -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
                -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d/res/values/values.xml"
            # and need each @id/ that a layout names before its @+id/ declared ahead
            if [ -d "$d/res/layout" ]; then
                { echo '<resources>'
                  { grep -ohE '"@id/[A-Za-z0-9_]+"' "$d"/res/layout*/*.xml || true; } | sort -u |
                      sed -E 's/"@id\/(.*)"/<item type="id" name="\1"\/>/'
                  echo '</resources>'; } > "$d/res/values/forward-ids.xml"
            fi
        fi
        [ -f "$d.unpacked" ] && continue
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$j" ] && (cd "$3" && jar xf "$OLDPWD/$j")
        done
        touch "$d.unpacked"
    done
}
unpack $T/aar-files $T/aar $T/classes
unpack $T/aar-test-files $T/aar-test $T/test-classes
rm -rf $T/classes/META-INF/*.kotlin_module 2>/dev/null || true

cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=sg.talvetec.iot.busybox
CFG

RES=(-S src/main/res)
PKGS=()
for d in $T/aar/*/; do
    [ -d "$d/res" ] || continue
    RES+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case " ${PKGS[*]-} " in *" $p "*) ;; *) PKGS+=("$p");; esac
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# aapt runs again only when the app's resources or manifest changed
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_)" ]; then
    exit 0
fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${RES[@]}" -I $FRAMEWORK \
    -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_

