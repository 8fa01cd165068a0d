#!/usr/bin/env bash
# Builds the native POS core stand-in (stubs/native/pelnoza_core.c) into
# target/native/libpelnoza_v5_pos_lib.so, found by the tests through -Djava.library.path.
# Works on Arm and x86: gcc builds for the machine it runs on.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -z "${JAVA_HOME:-}" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -Wextra \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o target/native/libpelnoza_v5_pos_lib.so stubs/native/pelnoza_core.c
