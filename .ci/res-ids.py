#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml: every resource that src/main/res and PullToRefresh's res
(target/ptr/res, unzipped by the build) define is pinned to its number in src/main/java/com/altetia/R.java, and every
view id the layouts define with @+id/ is declared, so aapt gives each the number the code uses.
Run from the project root after adding or removing a resource:  python3 .ci/res-ids.py"""
import os, re, sys, xml.etree.ElementTree as ET

ids, kind = {}, None
for line in open('src/main/java/com/altetia/R.java', encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m: kind = m.group(1)
    m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;', line)
    if m and kind != 'styleable': ids[(kind, m.group(1))] = m.group(2)

VALUE_TYPES = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'bool': 'bool',
               'integer': 'integer', 'array': 'array', 'string-array': 'array', 'integer-array': 'array',
               'plurals': 'plurals', 'drawable': 'drawable'}
found, view_ids = set(), set()
for root in ['src/main/res', 'target/ptr/res']:
    if not os.path.isdir(root): continue
    for d in sorted(os.listdir(root)):
        base = d.split('-')[0]
        for f in sorted(os.listdir(os.path.join(root, d))):
            path = os.path.join(root, d, f)
            if f in ('public.xml', 'ids.xml') and root == 'src/main/res': continue
            if base != 'values':
                found.add((base, f.split('.')[0]))
            if not f.endswith('.xml'): continue
            text = open(path, encoding='utf-8').read()
            view_ids.update(re.findall(r'@\+id/(\w+)', text))
            if base == 'values':
                for el in ET.parse(path).getroot().iter():
                    name = el.get('name')
                    if not name or name.startswith('android:'): continue
                    if el.tag == 'attr': found.add(('attr', name))
                    elif el.tag in ('enum', 'flag'): found.add(('id', name))
                    elif el.tag == 'item' and el.get('type'): found.add((el.get('type'), name))
                    elif el.tag in VALUE_TYPES: found.add((VALUE_TYPES[el.tag], name))
found.update(('id', v) for v in view_ids)

missing = sorted(k for k in found if k not in ids)
for t, n in missing: print(f'res-ids: {t}/{n} is not in R.java: it gets no fixed number', file=sys.stderr)
with open('src/main/res/values/public.xml', 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by .ci/res-ids.py: each resource pinned to its number in R.java -->\n<resources>\n')
    for t, n in sorted(k for k in found if k in ids):
        out.write(f'    <public type="{t}" name="{n}" id="{ids[(t, n)]}"/>\n')
    out.write('</resources>\n')
with open('src/main/res/values/ids.xml', 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by .ci/res-ids.py: the view ids the layouts define -->\n<resources>\n')
    for n in sorted(v for v in view_ids if ('id', v) in ids):
        out.write(f'    <item type="id" name="{n}"/>\n')
    out.write('</resources>\n')
