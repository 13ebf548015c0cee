#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into the class folder, resources beside them) and runs
# aapt over the app's and the libraries' resources: it writes R and the resource package that
# Robolectric loads. Called by Maven: make-resources.sh AAR_DIR CLASSES_DIR R_DIR RESOURCE_APK
set -e
aar=$1; classes=$2; rdir=$3; apk=$4
mkdir -p "$classes" "$rdir"
res_args=(); pkgs=()
for f in "$aar"/*.aar; do
	d=${f%.aar}
	if [ ! -d "$d" ]; then
		mkdir -p "$d"; (cd "$d" && jar xf "$f")
		for x in "$d"/res/values*/*.xml; do
			[ -f "$x" ] && sed -i 's/<id name=/<item type="id" name=/g' "$x"
		done
	fi
	[ -f "$d/classes.jar" ] && (cd "$classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
	[ -d "$d/res" ] && res_args+=(-S "$d/res")
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	[ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J "$rdir" -F "$apk" --extra-packages "$extra"
