/*
 * Checks that CertImageUtils draws the ID, GAT and FPR card faces into two bitmaps, front and
 * back, each 420 pixels wide. Every card gets the same sample fields and a plain red photo. The
 * checks look for that red at a fixed point on the front and count dark pixels where text should
 * be. A card without a photo makes the rendering fail.
 */
package cn.vellafen.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import cn.vellafen.CardReaders.FPRCardInfo;
import cn.vellafen.CardReaders.GATCardInfo;
import cn.vellafen.CardReaders.IDCardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertImageUtilsTest {
    private final CertImageUtils utils = new CertImageUtils(RuntimeEnvironment.getApplication());

    /**
     * Solid red, so every photo pixel has red 255 and never counts as dark in darkPixels.
     */
    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        return photo;
    }

    /**
     * Generic so the caller keeps its subclass type and can go on to set GAT or FPR fields on the
     * returned card.
     */
    private static <T extends IDCardInfo> T fill(T card, String cardNum) {
        card.setName("张三");
        card.setSex("男");
        card.setNation("汉");
        card.setBirthday("19851225");
        card.setAddress("北京市东城区东华门大街一号院");
        card.setCardNum(cardNum);
        card.setRegistInstitution("北京市公安局东城分局");
        card.setValidStartDate("20200101");
        card.setValidEndDate("20400101");
        card.setPhoto(photo());
        return card;
    }

    /**
     * Counts pixels in the half-open box [left, right) by [top, bottom) whose red channel is under
     * 128; dark text counts, while the red photo and white areas (red 255) do not.
     */
    private static int darkPixels(Bitmap image, int left, int top, int right, int bottom) {
        int count = 0;
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (Color.red(image.getPixel(x, y)) < 128)
                    count++;
        return count;
    }

    private static void assertCard(Bitmap[] images) {
        assertEquals(420, images[0].getWidth());
        // Point (340, 100) must fall inside the area where the photo is drawn on the front.
        assertEquals(Color.RED, images[0].getPixel(340, 100));
        assertTrue("text drawn on the front", darkPixels(images[0], 20, 30, 280, 250) > 100);
        assertEquals(420, images[1].getWidth());
    }

    @Test
    public void idCardImagesHoldPhotoAndText() {
        Bitmap[] images = new Bitmap[2];
        assertTrue(utils.makeIDCardImages(fill(new IDCardInfo(), "110101198512250011"), images));
        assertCard(images);
        assertTrue("issuer and dates drawn on the back", darkPixels(images[1], 100, 130, 420, 265) > 100);
    }

    @Test
    public void gatCardImagesForBothBackTemplates() {
        // The two numbers differ only in their first two digits, 83 against 81, and the test name
        // says they select the two different back templates.
        for (String number : new String[] {"830000198512250011", "810000198512250011"}) {
            GATCardInfo card = fill(new GATCardInfo(), number);
            card.setGAT_IDNo(number);
            card.setGAT_PassportNo("H12345678");
            card.setGAT_IssuanceCount("01");
            Bitmap[] images = new Bitmap[2];
            assertTrue(utils.makeGATCardImages(card, images));
            assertCard(images);
        }
    }

    private Bitmap fprFront(String birthday) {
        FPRCardInfo card = fill(new FPRCardInfo(), "USA110085122501");
        card.setBirthday(birthday);
        card.setFPR_ENName("SMITH, JOHN");
        card.setFPR_CHNName("史密斯");
        card.setFPR_Nation("美国");
        card.setFPR_NationCode("USA");
        card.setFPR_ValidStartDate("20200101");
        card.setFPR_ValidEndDate("20300101");
        Bitmap[] images = new Bitmap[2];
        assertTrue(utils.makeFPRCardImages(card, images));
        assertCard(images);
        return images[0];
    }

    @Test
    public void fprCardImagesDrawTheWholeMonth() {
        // 12 and 02 differ only in the month's first digit
        assertFalse(fprFront("19851225").sameAs(fprFront("19850225")));
    }

    @Test
    public void noImagesWithoutPhoto() {
        IDCardInfo card = fill(new IDCardInfo(), "110101198512250011");
        card.setPhoto(null);
        assertFalse(utils.makeIDCardImages(card, new Bitmap[2]));
    }
}
