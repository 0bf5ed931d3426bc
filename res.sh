# Unpacks the copied .aar libraries, builds R and the resources apk with Debian's aapt, and tells
# Robolectric where they are.
set -e
T=target; X=$T/aar-x; S=""; P=""
rm -rf $X $T/r; mkdir -p $X $T/r $T/classes $T/test-classes/com/android/tools
for f in $(find $T/aars -name '*.aar'); do
  d=$X/$(basename $f .aar); unzip -qo $f -d $d
  case $f in */test/*) c=$T/test-classes;; *) c=$T/classes;; esac
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $c; fi
  if [ -d $d/res ] && [ $c = $T/classes ]; then
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S="$S -S $d/res"
  fi
  if [ -s $d/R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -m -J $T/r ${P:+--extra-packages ${P#:}}
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/app.apk" \
  "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
