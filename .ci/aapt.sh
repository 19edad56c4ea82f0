#!/bin/sh
# Unpacks each AAR's classes onto the class path and links the app's res/ with every AAR's res/ through
# aapt, making hello.talksg.R, the libraries' R classes and the packed resources that Robolectric loads.
set -e
T="$1"; B="$(dirname "$T")"
mkdir -p "$T/classes" "$T/aapt" "$T/generated-sources/r"
S=""; P=""
for a in "$T"/aar/*.aar; do
  [ -e "$a" ] || continue
  d="$a.d"; mkdir -p "$d"
  (cd "$d" && unzip -oq "$a" 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd "$T/classes" && unzip -oq "$d/classes.jar" -x 'META-INF/*' || [ $? -eq 11 ])
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    S="$S -S $d/res"; P="$P${P:+:}$pkg"
  fi
done
# ActionBarSherlock and appcompat-v7 both define some attrs (background, navigationMode, ...): ABS's copy
# of each such attr is dropped, or becomes a reference to appcompat's inside a styleable, so that the two libraries link together.
ac=$(echo "$T"/aar/*appcompat-v7-*.aar.d/res/values/values.xml); abs=$(echo "$T"/aar/*actionbarsherlock-*.aar.d/res/values/values.xml)
if [ -f "$ac" ] && [ -f "$abs" ]; then
  perl -0pi -e 'BEGIN { open(F, "<", "'"$ac"'"); local $/; %n = map { $_ => 1 } (<F> =~ /<attr [^>]*?name="(\w+)"/g); }
    s{^    <attr name="(\w+)"\s+format="[^"]*"\s*/>\n}{$n{$1} ? "" : $&}gme;
    s{<attr name="(\w+)"\s+format="[^"]*"\s*/>}{$n{$1} ? "<attr name=\"$1\" />" : $&}ge;
    s{<attr name="(\w+)"(?: format="[^"]*")?>.*?</attr>}{$n{$1} ? "<attr name=\"$1\" />" : $&}gse;' "$abs"
fi
cp "$B/src/main/AndroidManifest.xml" "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" $S ${P:+--extra-packages com.ortiz.touch:$P} \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/aapt/resources.ap_"
