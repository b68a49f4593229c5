"""Moves the arrays to the type id that R.java gives them, inside an aapt-made package.

Debian's aapt aborts when any type but attr holds type id 0x01, and R.java puts array there, so
res/values/public.xml pins the arrays to the free type id 0x0e. This swaps type ids 0x01 and 0x0e
in resources.arsc: their names in the package's type string pool, and the id byte of each
typeSpec and type chunk. Nothing in the resources refers to an array, so no value changes.

Usage: python3 swap_array_type.py PACKAGE.ap_
"""
import struct
import sys
import zipfile

FIRST, PINNED = 0x01, 0x0e
RES_TABLE_PACKAGE_TYPE, RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE = 0x0200, 0x0201, 0x0202


def swap(table):
    table = bytearray(table)
    _, table_header_size, _ = struct.unpack_from('<HHI', table, 0)
    position = table_header_size
    while position < len(table):
        chunk_type, header_size, size = struct.unpack_from('<HHI', table, position)
        if chunk_type == RES_TABLE_PACKAGE_TYPE:
            type_strings = position + struct.unpack_from('<I', table, position + 268)[0]
            offsets = type_strings + struct.unpack_from('<H', table, type_strings + 2)[0]
            first, pinned = offsets + 4 * (FIRST - 1), offsets + 4 * (PINNED - 1)
            table[first:first + 4], table[pinned:pinned + 4] = table[pinned:pinned + 4], table[first:first + 4]
            inner = position + header_size
            while inner < position + size:
                inner_type, _, inner_size = struct.unpack_from('<HHI', table, inner)
                if inner_type in (RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE):
                    table[inner + 8] = {FIRST: PINNED, PINNED: FIRST}.get(table[inner + 8], table[inner + 8])
                inner += inner_size
        position += size
    return bytes(table)


def main(path):
    with zipfile.ZipFile(path) as package:
        entries = [(info, package.read(info)) for info in package.infolist()]
    with zipfile.ZipFile(path, 'w') as package:
        for info, data in entries:
            package.writestr(info, swap(data) if info.filename == 'resources.arsc' else data)


if __name__ == '__main__':
    main(sys.argv[1])
