#!/usr/bin/env python3
# Writes src/main/assets/T2S.txt from opencc's TSCharacters (Debian package opencc): line i is the
# simplified form of code point 0x42B7 + i, up to 0xFFEE, as util/TranslationManager reads it.
# Run from the repository root: python3 build/make_t2s.py
import os
import subprocess
import tempfile

FIRST, LAST = 0x42B7, 0xFFEE

with tempfile.TemporaryDirectory() as tmp:
    text = os.path.join(tmp, 'ts.txt')
    subprocess.run(['opencc_dict', '-i', '/usr/share/opencc/TSCharacters.ocd2', '-o', text,
                    '-f', 'ocd2', '-t', 'text'], check=True)
    table = {}
    with open(text, encoding='utf-8') as f:
        for row in f:
            key, values = row.rstrip('\n').split('\t')
            # Single-character keys only, and the first character of the first candidate.
            if len(key) == 1 and ord(values[0]) <= 0xFFFF:
                table[key] = values[0]

lines = []
for cp in range(FIRST, LAST + 1):
    c = chr(cp)
    # Surrogates cannot stand alone in UTF-8, so their lines hold U+FFFD.
    lines.append('\ufffd' if 0xD800 <= cp <= 0xDFFF else table.get(c, c))

with open('src/main/assets/T2S.txt', 'w', encoding='utf-8', newline='\n') as f:
    f.write('\n'.join(lines) + '\n')
