#!/usr/bin/env bash
# Grows build/build-list: starts from the build list plus every file that the last gap list (build/gaps.sh) did not
# name, compiles, drops each file that fails, and repeats until the set compiles; then writes it as the build list.
set -uo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target/grow
mkdir -p "$out"
list=$out/list
{ grep -v '^\s*\(#\|$\)' build/build-list | while read -r p; do (cd src/main/java && find "$p" -type f); done
  comm -23 <(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) \
           <(awk '{print $2}' target/all/files | sort); } | sort -u > "$list"
while :; do
  echo "== compiling $(wc -l < "$list") files"
  BUILD_LIST=$list mvn -q compile -DbuildDir="$out" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' > "$out/errors"
  grep -oE '^\[ERROR\] /[^:]+\.(kt|java)' "$out/errors" | sed 's#.*/grow/src/##; s#.*/src/main/java/##' | sort -u > "$out/failed"
  if [ ! -s "$out/failed" ]; then
    grep -q 'BUILD FAILURE\|ERROR' "$out/errors" && { echo "failed outside the sources:"; tail -20 "$out/errors"; exit 1; }
    break
  fi
  echo "dropping $(wc -l < "$out/failed")"
  comm -23 "$list" "$out/failed" > "$list.new" && mv "$list.new" "$list"
done
{ echo "# The files of src/main/java that the build compiles: a file or a folder a line, relative to src/main/java."
  cat "$list"; } > build/build-list
echo "build list: $(wc -l < "$list") files"
