#!/usr/bin/env bash
# The gap list: compiles every file of src/main/java (not only the build list) and prints what still fails:
# the files with errors, then the names that could not be resolved, most used first. Full output: target/all/errors.
set -uo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/all
mvn -q compile -DbuildAll=true -DbuildDir="$PWD/target/all" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' > target/all/errors
grep -oE '^\[ERROR\] /[^:]+\.(kt|java)' target/all/errors | sed 's#.*/target/all/src/##; s#.*/src/main/java/##' | sort | uniq -c | sort -rn > target/all/files
echo "== files that fail: $(wc -l < target/all/files) (errors, file)"
cat target/all/files
echo "== unresolved names (count, name)"
grep -oE 'Unresolved reference: [A-Za-z0-9_]+' target/all/errors | awk '{print $3}' | sort | uniq -c | sort -rn
echo "== other errors"
grep -E '^\[ERROR\] /' target/all/errors | grep -v 'Unresolved reference' | sed -E 's/^\[ERROR\] [^ ]+ //' | sort | uniq -c | sort -rn | head -100
