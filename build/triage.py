#!/usr/bin/env python3
"""Finds the files that compile today: compiles (mvn -o compile) with build/not-built.txt, adds every
file that the Kotlin compiler or javac names in an error to the list, and compiles again, until the
build passes. The list only grows here; take a path off it by hand once its gaps are filled.

Usage: python3 build/triage.py [max rounds]"""
import os
import re
import subprocess
import sys

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIST = os.path.join(BASE, "build", "not-built.txt")
SRC = os.path.join(BASE, "target", "src") + os.sep
KOTLIN_ERR = re.compile(r"^\[ERROR\] (?:e: )?(?:file://)?(/\S+?\.kt):\d+:\d+")
KOTLIN_ERR2 = re.compile(r"^e: (?:file://)?(/\S+?\.(?:kt|java)):\d+:\d+")
JAVAC_ERR = re.compile(r"^\[ERROR\] (/\S+?\.(?:java|kt)):\[\d+,\d+\]")


def read_list():
    with open(LIST, encoding="utf-8") as f:
        return [l.rstrip("\n") for l in f if l.strip()]


def main():
    rounds = int(sys.argv[1]) if len(sys.argv) > 1 else 50
    for n in range(rounds):
        out = subprocess.run(["mvn", "-o", "-q", "-B", "compile"], cwd=BASE,
                             capture_output=True, text=True)
        text = out.stdout + out.stderr
        with open(os.path.join(BASE, "target", "triage.log"), "w") as f:
            f.write(text)
        if out.returncode == 0:
            print("round %d: the build passes" % n)
            return
        bad = set()
        for line in text.splitlines():
            m = KOTLIN_ERR.match(line) or KOTLIN_ERR2.match(line) or JAVAC_ERR.match(line)
            if m and m.group(1).startswith(SRC):
                bad.add(m.group(1)[len(SRC):])
        if not bad:
            print("round %d: errors outside target/src; see target/triage.log" % n)
            sys.exit(1)
        listed = read_list()
        merged = sorted(set(listed) | bad)
        with open(LIST, "w", encoding="utf-8") as f:
            f.write("\n".join(merged) + "\n")
        print("round %d: %d files added to the list (%d on it)" % (n, len(bad), len(merged)), flush=True)
    sys.exit(1)


if __name__ == "__main__":
    main()
