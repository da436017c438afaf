#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar(-test), puts
# their classes on the class paths, compiles src/main/res with theirs through Debian's aapt (ids
# pinned by res/values/public.xml), compiles the libraries' R classes and writes Robolectric's
# test_config.properties.
set -euo pipefail
t=target
rm -rf $t/res $t/r $t/app.ap_
mkdir -p $t/res $t/r $t/classes $t/test-classes/com/android/tools
dirs=() pkgs=()
for f in $t/aar/*.aar $t/aar-test/*.aar; do
  a=$t/res/$(basename "$f" .aar); mkdir -p "$a"; unzip -qo "$f" -d "$a"
  out=$t/classes; [[ $f == $t/aar-test/* ]] && out=$t/test-classes
  for j in "$a"/classes.jar "$a"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [[ $f == $t/aar-test/* || ! -d $a/res ]] && continue
  # What Android 10's aapt can't read: API 30+ folders, <id> items, typed android: attrs, forward @id/.
  find "$a/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$a/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
    's/<id name=/<item type="id" name=/g; s#</id>#</item>#g; s/<attr format="[^"]*" (name="android:)/<attr $1/g' {} +
  find "$a/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
  dirs+=(-S "$a/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed R classes of these two packages are the ones compiled.
rm $t/r/net/ixnotix/ledger/R.java $t/r/androidx/recyclerview/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.ixnotix.ledger\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
