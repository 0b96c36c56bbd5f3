/*
 * Checks two shared helpers that the map files and the map screen depend on: how ResourceReader
 * splits a UTF-8 stream into tokens, and how TrigMath folds angles into the first quadrant.
 */
package app;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import unnamed.ResourceReader;
import unnamed.TrigMath;

/** Rules of the shared code that the map files and the map screen rest on. */
public class SharedRulesTest {

	@Test
	public void readerReturnsATokenWithAMultiByteCharacter() throws Exception {
		ResourceReader reader = new ResourceReader();
		// The stream field is set directly, so the reader reads this buffer. "=" ends a token just
		// as the newline does, which gives three tokens from two lines.
		reader.stream = new ByteArrayInputStream("title=Caf\u00e9 Ridge\n42\n".getBytes("UTF-8"));
		assertEquals("title", reader.readLine());
		// The two bytes of the UTF-8 é must come back as one character, or the middle token would
		// not match.
		assertEquals("Caf\u00e9 Ridge", reader.readLine());
		assertEquals("42", reader.readLine());
	}

	@Test
	public void sineMirrorsTheSecondAndFourthQuadrants() {
		// The results are sines scaled by 1000. An angle of 179 folds to 180 - 179 = 1, and 315
		// folds to 360 - 315 = 45 with the sign flipped.
		assertEquals(17, TrigMath.sin(179));
		assertEquals(1000, TrigMath.sin(90));
		assertEquals(-707, TrigMath.sin(315));
		assertEquals(-1000, TrigMath.sin(270));
	}
}
