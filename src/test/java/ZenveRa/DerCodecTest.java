/*
 * Round-trips the package's ASN.1 DER codecs and checks how their decoders treat short input,
 * unexpected tags and trailing bytes. AsnEncoder output is read back with AsnDecoder; the
 * composite codecs encode into an OutputBuffer and are read back with decode or parse, which
 * return the offset after what they consumed; the stream codecs write to a DataStream whose buffer
 * seeds a new DataStream for decoding. Problems show either as a StatusException or
 * StreamException carrying a numeric code or, for the composites, as a decoded or present flag
 * left false.
 */
package ZenveRa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DerCodecTest {
    private static byte[] filled(int length, int b) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) b);
        return data;
    }

    /** Reads one element of the tag at offset with AsnDecoder; returns its content. */
    private static byte[] content(byte[] data, int tag) throws Exception {
        // Decoding starts at index 0 and reads just the first element, so bytes after it are
        // ignored, which the nested call on a sequence's contents relies on.
        AsnDecoder d = new AsnDecoder();
        d.setExpectedTag(tag);
        d.decode(data);
        return d.value;
    }

    @Test
    void asnDecoderReadsWhatAsnEncoderWrites() throws Exception {
        AsnEncoder encoder = new AsnEncoder();
        // 300 content bytes need the long length form: 0x82 says two length bytes follow, and 0x01
        // 0x2c is 300.
        encoder.writeElement(filled(300, 7), 0x04);
        byte[] der = encoder.finish().bytes;
        assertArrayEquals(new byte[] {0x04, (byte) 0x82, 0x01, 0x2c}, Arrays.copyOf(der, 4));

        AsnDecoder d = new AsnDecoder();
        d.setExpectedTag(0x04);
        d.decode(der);
        assertArrayEquals(filled(300, 7), d.value);
        // getBytes returns the whole element, header included, not only the contents.
        assertArrayEquals(der, d.getBytes());

        AsnDecoder cut = new AsnDecoder();
        cut.setExpectedTag(0x04);
        // 299 bytes keep the 4-byte header but only 295 of the 300 content bytes, which gives code
        // 447.
        assertEquals(447, assertThrows(StatusException.class, () -> cut.decode(Arrays.copyOf(der, 299))).getCode());
        AsnDecoder other = new AsnDecoder();
        other.setExpectedTag(0x02);
        // The bytes are intact but the tag is 0x04, not the expected 0x02, which gives code 222.
        assertEquals(222, assertThrows(StatusException.class, () -> other.decode(der)).getCode());

        // An empty element is checked and completed like any other.
        assertEquals(222, assertThrows(StatusException.class, () -> new AsnDecoder().decode(new byte[] {0x04, 0})).getCode());
        // A fresh decoder rejects tag 0x04 with code 222 yet accepts the 0x05 element below, and
        // calls the onComplete hook even with no content bytes.
        boolean[] completed = {false};
        AsnDecoder nul = new AsnDecoder() {
            protected void onComplete() { completed[0] = true; }
        };
        nul.decode(new byte[] {0x05, 0});
        assertTrue(completed[0]);
    }

    @Test
    void onlyZeroTagAndZeroLengthEndTheContents() throws Exception {
        // 2 header bytes plus 32 zero content bytes, so the element fills the array exactly.
        byte[] data = new byte[34];
        data[1] = 32; // tag 0, length 32: an element, not end-of-contents
        AsnDecoder d = new AsnDecoder();
        // With the tag check off, tag 0 is taken as an ordinary tag, and the nonzero length
        // decides that this is a full element.
        d.setCheckTag(false);
        d.decode(data);
        assertEquals(32, d.value.length);
    }

    @Test
    void compositeCodecRoundTripsWithAndWithoutTheOptionalPart() throws Exception {
        for (boolean optional : new boolean[] {true, false}) {
            // Each part gets a 2-byte header: 3 + 3 + 5 = 11 content bytes with the optional part
            // and 8 without it, inside an outer 0x30 element.
            CompositeCodec c = new CompositeCodec();
            c.primary.value = new byte[] {5};
            c.secondary.value = new byte[] {(byte) 0xff};
            c.secondary.setPresent(optional);
            c.tertiary.value = new byte[] {0, 1, 2};
            OutputBuffer out = new OutputBuffer();
            c.encode(out);
            byte[] der = out.toByteArray();
            assertEquals(optional ? 11 : 8, content(der, 0x30).length);

            CompositeCodec back = new CompositeCodec();
            // decode returns the offset just past the outer element, 13 or 10 bytes here.
            assertEquals(der.length, back.decode(der, 0));
            assertTrue(back.decoded);
            assertArrayEquals(new byte[] {5}, back.primary.value);
            assertEquals(optional, back.secondary.isPresent());
            // An absent optional part decodes as an empty array, not null.
            assertArrayEquals(optional ? new byte[] {(byte) 0xff} : new byte[0], back.secondary.value);
            assertArrayEquals(new byte[] {0, 1, 2}, back.tertiary.value);

            CompositeCodec cut = new CompositeCodec();
            // One byte short, decode returns without throwing and leaves decoded false.
            cut.decode(Arrays.copyOf(der, der.length - 1), 0);
            assertFalse(cut.decoded);
        }

        // The optional part split across two reads is finished before the last part is read.
        CompositeCodec c = new CompositeCodec();
        c.primary.value = new byte[] {5};
        c.secondary.value = new byte[] {3, 0, 7, 7};
        c.secondary.setPresent(true);
        c.tertiary.value = new byte[] {0, 1, 2};
        OutputBuffer out = new OutputBuffer();
        c.encode(out);
        byte[] der = out.toByteArray();
        CompositeCodec split = new CompositeCodec();
        // With 4 content bytes in the optional part the encoding is 2 + 3 + 6 + 5 = 16 bytes, and
        // the first 9 end two bytes into that part's content.
        int next = split.decode(Arrays.copyOf(der, 9), 0);
        assertFalse(split.decoded);
        // The second call gets the full array and the offset the first call returned, and must end
        // at the full length with both remaining parts filled.
        assertEquals(der.length, split.decode(der, next));
        assertArrayEquals(new byte[] {3, 0, 7, 7}, split.secondary.value);
        assertArrayEquals(new byte[] {0, 1, 2}, split.tertiary.value);
    }

    @Test
    void derElementSequencesRoundTripAndStopAtAMissingField() throws Exception {
        // The second field's 200 bytes need a long-form length; the third is empty yet must still
        // be read.
        CompositeRecord r = new CompositeRecord();
        r.first.value = new byte[] {1};
        r.second.value = filled(200, 2);
        r.third.value = new byte[0];
        OutputBuffer out = new OutputBuffer();
        r.encode(out);
        byte[] der = out.toByteArray();
        CompositeRecord back = new CompositeRecord();
        // parse returns the end offset and sets present here, where every field was read.
        assertEquals(der.length, back.parse(der, 0));
        assertTrue(back.present);
        assertArrayEquals(filled(200, 2), back.second.value);
        assertEquals(0, back.third.value.length);

        CompositeFieldCodec f = new CompositeFieldCodec();
        f.headerCodec.value = "name".getBytes();
        f.bodyCodec.value = new byte[] {42};
        f.trailerCodec.value = new byte[] {1, 0, 0, 0, 0};
        OutputBuffer fout = new OutputBuffer();
        f.encode(fout);
        byte[] fder = fout.toByteArray();
        // The header comes first in the sequence under tag 0x0C, and the inner content call reads
        // just that element.
        assertArrayEquals("name".getBytes(), content(content(fder, 0x30), 0x0C));
        CompositeFieldCodec fback = new CompositeFieldCodec();
        assertEquals(fder.length, fback.parse(fder, 0));
        assertTrue(fback.present);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, fback.trailerCodec.value);

        // A record whose second field has another tag stops there.
        r.second.tag = 0x02;
        OutputBuffer wrong = new OutputBuffer();
        r.encode(wrong);
        CompositeRecord stopped = new CompositeRecord();
        // parse throws nothing: first is marked present, while second and the record itself are
        // not.
        stopped.parse(wrong.toByteArray(), 0);
        assertTrue(stopped.first.present);
        assertFalse(stopped.second.present);
        assertFalse(stopped.present);
    }

    @Test
    void streamCodecsRoundTripThroughADataStream() throws Exception {
        BinaryCodec b = new BinaryCodec();
        b.headerCodec.value = new byte[] {1};
        // 150 bytes is over 127, so the payload needs a long-form length.
        b.payloadCodec.value = filled(150, 3);
        b.checksumCodec.value = new byte[] {9, 9};
        DataStream ds = new DataStream();
        b.encode(ds);
        BinaryCodec bback = new BinaryCodec();
        // Decoding reads from a new stream over the bytes the encoder wrote.
        bback.decode(new DataStream(ds.getBuffer()));
        assertArrayEquals(filled(150, 3), bback.payloadCodec.value);
        assertArrayEquals(new byte[] {9, 9}, bback.checksumCodec.value);

        RequestAdapter a = new RequestAdapter();
        a.header.value = new byte[] {1};
        a.filter.value = new byte[] {2};
        a.include.value = new byte[] {3};
        DataStream ads = new DataStream();
        a.encode(ads);
        // Three elements, each tag 4 with length 1 and values 1, 2 and 3, inside a 0x30 block.
        assertArrayEquals(new byte[] {4, 1, 1, 4, 1, 2, 4, 1, 3}, content(ads.getBuffer(), 0x30));
        RequestAdapter aback = new RequestAdapter();
        aback.decode(new DataStream(ads.getBuffer()));
        assertArrayEquals(new byte[] {3}, aback.include.value);

        ContentInfos infos = new ContentInfos();
        for (int i = 0; i < 3; i++) {
            ContentItem item = new ContentItem();
            item.value = new byte[] {(byte) i};
            infos.addItem(item);
        }
        DataStream ids = new DataStream();
        infos.encode(ids);
        ContentInfos iback = new ContentInfos();
        iback.decode(new DataStream(ids.getBuffer()));
        assertEquals(3, iback.items.size());
        // Items come back in the order added, so the third holds {2}.
        assertArrayEquals(new byte[] {2}, ((ContentItem) iback.items.get(2)).value);

        // Another tag, a short block and bytes left in a block are errors.
        assertEquals(222, assertThrows(StreamException.class, () -> new ContentInfos().decode(new DataStream(new byte[] {4, 0}))).getCode());
        // getLength counts the bytes written; one fewer cuts into the last item, which gives code
        // 447.
        byte[] cut = Arrays.copyOf(ids.getBuffer(), ids.getLength() - 1);
        assertEquals(447, assertThrows(StreamException.class, () -> new ContentInfos().decode(new DataStream(cut))).getCode());
        DataStream extra = new DataStream();
        // 11 bytes: the three 3-byte elements plus a 2-byte element of tag 5 and length 0, left
        // over once RequestAdapter has read its three parts, which gives code 446.
        extra.writeBlock(new byte[] {4, 1, 1, 4, 1, 2, 4, 1, 3, 5, 0}, 0, 11, 0x30);
        assertEquals(446, assertThrows(StreamException.class, () -> new RequestAdapter().decode(extra)).getCode());
    }
}
