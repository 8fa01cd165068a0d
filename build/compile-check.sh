#!/usr/bin/env bash
# Compiles the tree (mvn -o compile), one compile at a time; a caller that waited for a compile
# that started after it asked takes that compile's result. Prints the path of the error list.
cd "$(dirname "$0")/.."
asked=$(date +%s.%N)
exec 9>/tmp/compile.lock
flock 9
if [ -f /tmp/compile-last.start ] && [ "$(cat /tmp/compile-last.start)" \> "$asked" ]; then
  :
else
  date +%s.%N > /tmp/compile-last.start
  mvn -o -q -B compile > /tmp/compile-last.full 2>&1
  grep -E '^\[ERROR\]|^e: |error:' /tmp/compile-last.full | grep -v 'Failed to execute goal\|^\[ERROR\] *$\|To see the full\|Re-run Maven\|For more information\|Help 1' > /tmp/compile-last.log
fi
echo "errors: $(wc -l < /tmp/compile-last.log) lines in /tmp/compile-last.log (full output /tmp/compile-last.full)"
