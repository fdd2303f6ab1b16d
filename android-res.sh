#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: puts each AAR's classes on the class path,
# links the app's and the AARs' resources with Debian's aapt (R.java for each library package and
# target/resources.ap_), and tells Robolectric where the manifest and resources are.
set -euo pipefail
T=target; X=$T/aar-x; RES=$T/aar-res
mkdir -p $X $RES $T/classes $T/generated-sources/r
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar)
  [ -e "$X/$n.done" ] && continue
  rm -rf "$X/$n"; unzip -q -o "$aar" -d "$X/$n" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml 2>/dev/null || true
  for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$X/$n/res" ] && [ -n "$(ls -A "$X/$n/res")" ]; then
    rm -rf "$RES/$n"; cp -r "$X/$n/res" "$RES/$n"
    # aapt v1 reads neither aapt2's <id name="x"/> nor API 31's android:lStar (which the API 29
    # framework-res.apk lacks).
    find "$RES/$n" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr [^>]*name="android:lStar"[^>]*/>##g' -e 's# android:lStar="[^"]*"##g' \
      -e 's#<item name="android:lStar">[^<]*</item>##g' {} +
  fi
  touch "$X/$n.done"
done
pkgs=$(for m in $X/*/AndroidManifest.xml; do
  d=$(dirname "$m"); [ -d "$RES/$(basename "$d")" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1
done | sort -u | paste -sd: -)
args=(); for r in $RES/*; do args+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $T/generated-sources/r -F $T/resources.ap_
# The app's own R.java is kept in src/main/java; res/values/public.xml pins its ids.
rm -f $T/generated-sources/r/com/zalveria/app/R.java
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalveria.app
P
