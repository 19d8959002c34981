/*
 * Calls each cloud API family as the app does and asserts both the callback values and what the
 * stub server recorded. Each call is asynchronous: a Result records the callback, and await idles
 * Robolectric's main looper until it arrives. One StubServer serves the whole class and keeps its
 * state between tests, so a test that changes it, for example by choosing a repo or marking an
 * order paid, leaves the state later tests rely on. JPEG frames built from catalogue pages drive
 * recognition.
 */
package com.dravaren.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.VTServiceManager;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.base.book.BookFingerData;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.callback.BookInfoCallback;
import com.dravaren.basesdk.service.basecloud.callback.BookResourceLibraryUpdateCallback;
import com.dravaren.basesdk.service.basecloud.callback.BookSaveReasonCallback;
import com.dravaren.basesdk.service.basecloud.callback.GetBookFingerDataCallback;
import com.dravaren.basesdk.service.basecloud.callback.ListBookRepoPriorityCallback;
import com.dravaren.basesdk.service.basecloud.callback.LoginCallback;
import com.dravaren.basesdk.service.basecloud.callback.RecognizeCallback;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.BookResourceLibraryInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.BookSaveReasonEntity;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;
import com.dravaren.basesdk.service.log.callback.UploadLogCallback;
import com.dravaren.basesdk.service.paycloud.callback.ExpiredCallback;
import com.dravaren.basesdk.service.paycloud.callback.GoodsInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.OrderStateCallback;
import com.dravaren.basesdk.service.paycloud.callback.PayCodeOrderInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.PreOrderCallback;
import com.dravaren.basesdk.service.paycloud.entity.GoodsInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;
import com.dravaren.basesdk.service.statedetect.UploadInfo;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.dravaren.vtbrsdk.download.NewDownloader;
import com.torneno.qxh.net.DataManager;
import com.torneno.qxh.net.HttpResult;
import com.torneno.qxh.ScreenDump;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Every SDK cloud call family through VTBaseSDKManagerExt and the service classes, as the app
 * calls them, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudCallsTest {
    /**
     * Size of the JPEG frames sent to recognize; frame() scales the catalogue page to it.
     */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    /**
     * Started once in startServer and shared by every test, together with the repos, orders and
     * uploads it stores.
     */
    private static StubServer sServer;

    /** What a callback delivered: a value, or a failure code. */
    private static class Result<T> {
        T value;
        /**
         * -1 means no failure; fail overwrites it with the callback's code.
         */
        int code = -1;
        /**
         * Set by either callback, so await stops on a failure as on a success.
         */
        boolean done;

        void ok(T v) {
            value = v;
            done = true;
        }

        void fail(int c) {
            code = c;
            done = true;
        }

        T get() {
            // A test that expected a value fails here, with the failure code shown, instead of on
            // a null value later.
            assertEquals("failure code", -1, code);
            return value;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = ScreenDump.startServer();
    }

    @Before
    public void setUp() {
        // The udid type is set by name before each initialize, so every test's SDK uses the same
        // id type.
        VTBRConfigure.setUdidType(UdidType.valueOf("DRAVAREN_ID"));
        VTBaseSDKManagerExt.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    private static IBaseCloudService cloud() {
        return VTServiceManager.getService(IBaseCloudService.class);
    }

    /** Runs the main looper until the callback came. */
    private static <T> Result<T> await(Result<T> result) throws InterruptedException {
        // Gives the callback up to 10 s of wall time; idle runs what network threads posted to the
        // main looper, and the short sleep lets them progress in between.
        long end = System.currentTimeMillis() + 10000;
        while (!result.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no callback", result.done);
        return result;
    }

    @Test
    public void activationCodeOfAPaperCode() {
        // getQrCode returns an Rx stream and blockingFirst waits on this thread, so no looper work
        // is needed. 10000 is the success code, and an unknown paper code gives 10001.
        HttpResult<String> known = DataManager.getInstance().getQrCode("device", "PAPER-0001").blockingFirst();
        assertEquals(10000, known.getReturncode());
        assertEquals("ACT-0001", known.getData());
        assertEquals(10001, DataManager.getInstance().getQrCode("device", "PAPER-9999").blockingFirst().getReturncode());
    }

    /**
     * Each helper wraps one callback API in a Result and blocks in await, so a test can read the
     * outcome on the next line.
     */
    private static Result<String> license(String activeCode) throws InterruptedException {
        Result<String> result = new Result<>();
        VTBaseSDKManagerExt.getInstance().getLicense(activeCode, new QRCodeAuthCallback() {
            @Override
            public void onQRCodeAuthSuccess(String authCode) {
                result.ok(authCode);
            }

            @Override
            public void onQRCodeAuthFail(int code, String msg) {
                result.fail(code);
            }
        });
        return await(result);
    }

    @Test
    public void licenceByActivationCodeAndLoginAreRefused() throws Exception {
        // Each code gets its own refusal: 70002 and 70003 for the two known activation codes,
        // 70001 for an unknown one. Login with any licence string fails with 311.
        assertEquals(70002, license("ACT-0001").code);
        assertEquals(70003, license("ACT-0002").code);
        assertEquals(70001, license("NO-SUCH-CODE").code);

        Result<Boolean> login = new Result<>();
        cloud().login("any licence", new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                login.ok(true);
            }

            @Override
            public void onLoginFail(int code, String msg) {
                login.fail(code);
            }
        });
        assertEquals(311, await(login).code);
    }

    private static Result<List<BookResourceLibraryInfoEntity>> repos(int bookId) throws InterruptedException {
        Result<List<BookResourceLibraryInfoEntity>> result = new Result<>();
        VTBaseSDKManagerExt.getInstance().getListBookRepoPriority(bookId, new ListBookRepoPriorityCallback() {
            @Override
            public void onGetListBookResourceSuccess(List<BookResourceLibraryInfoEntity> list) {
                result.ok(list);
            }

            @Override
            public void onGetListBookResourceFailure(int code, String msg) {
                result.fail(code);
            }
        });
        return await(result);
    }

    private static Result<Boolean> updateRepo(int bookId, int repoId) throws InterruptedException {
        Result<Boolean> result = new Result<>();
        VTBaseSDKManagerExt.getInstance().updateBookRepo(bookId, repoId, new BookResourceLibraryUpdateCallback() {
            @Override
            public void updateBookResourceLibrarySuccess() {
                result.ok(true);
            }

            @Override
            public void updateBookResourceLibraryFailure(int code, String msg) {
                result.fail(code);
            }
        });
        return await(result);
    }

    @Test
    public void repoListAndUpdate() throws Exception {
        // Book 201 has two repos: one under its own id and one filed under book 203.
        List<BookResourceLibraryInfoEntity> list = repos(201).get();
        assertEquals(2, list.size());
        // each resource under its own book id, as the app chooses it
        assertEquals(201, list.get(0).getBookId());
        assertEquals(203, list.get(1).getBookId());
        // A repo can only be chosen for the book it is filed under. 203's repo under 203 succeeds,
        // while that repo under 201, or an unknown repo id 99, fails with 1.
        assertTrue(updateRepo(203, list.get(1).getId()).get());
        assertEquals(1, updateRepo(201, list.get(1).getId()).code);
        assertEquals(1, updateRepo(201, 99).code);
        // the server is shared by the whole test run: the book's first repo is chosen again
        assertTrue(updateRepo(201, list.get(0).getId()).get());
        // an unknown book: the app asks to recognise the cover again
        assertEquals(1, repos(999).code);
    }

    private static Result<PayOrderStatusEntity> orderState(String orderId) throws InterruptedException {
        Result<PayOrderStatusEntity> result = new Result<>();
        VTBaseSDKManagerExt.getInstance().getOrderState(orderId, new OrderStateCallback() {
            @Override
            public void onGetOrderStateSuccess(PayOrderStatusEntity entity) {
                result.ok(entity);
            }

            @Override
            public void onGetOrderStateFail(int code, String msg) {
                result.fail(code);
            }
        });
        return await(result);
    }

    private static Result<PreOrderInfoEntity> createOrder(long goodsId) throws InterruptedException {
        Result<PreOrderInfoEntity> result = new Result<>();
        VTBaseSDKManagerExt.getInstance().createOrder(goodsId, new PreOrderCallback() {
            @Override
            public void onPreOrderSuccess(PreOrderInfoEntity entity) {
                result.ok(entity);
            }

            @Override
            public void onPreOrderFailure(int code, String msg) {
                result.fail(code);
            }
        });
        return await(result);
    }

    @Test
    public void payGoodsOrderScanCodeAndState() throws Exception {
        Result<GoodsInfoEntity> goods = new Result<>();
        VTBaseSDKManagerExt.getInstance().getQrCodeGoodsInfo(new GoodsInfoCallback() {
            @Override
            public void onGetGoodsInfoSuccess(GoodsInfoEntity entity) {
                goods.ok(entity);
            }

            @Override
            public void onGetGoodsInfoFail(int code, String msg) {
                goods.fail(code);
            }
        });
        // The stub offers goods id 11, which the order below is made for.
        assertEquals(11, await(goods).get().getId());

        Result<String> expiry = new Result<>();
        VTBaseSDKManagerExt.getInstance().getQrCodeGoodInfo(new ExpiredCallback() {
            @Override
            public void onExpiredCallback(String endDate, int extendCir) {
                expiry.ok(endDate + " " + extendCir);
            }

            @Override
            public void onFailure(int code, String msg) {
                expiry.fail(code);
            }
        });
        // The end date and extension count are joined with a space so one string is compared.
        assertEquals("2024-06-30 00:00:00 30", await(expiry).get());

        // Goods that do not exist give code 1 instead of an order.
        assertEquals(1, createOrder(12345).code);
        String orderId = createOrder(goods.get().getId()).get().getOrderId();
        assertNotNull(orderId);

        Result<PayCodeOrderInfoEntity> weChat = new Result<>();
        VTBaseSDKManagerExt.getInstance().weChatCodePay(orderId, new PayCodeOrderInfoCallback() {
            @Override
            public void onPayCodeOrderInfoSuccess(PayCodeOrderInfoEntity entity) {
                weChat.ok(entity);
            }

            @Override
            public void onPayCodeOrderInfoFail(int code, String msg) {
                weChat.fail(code);
            }
        });
        // Both payment answers embed the order id: WeChat's code URL and the Alipay string.
        assertTrue(await(weChat).get().getWeChatPayBack().getCode_url().contains(orderId));
        Result<PreOrderInfoEntity> aliPay = new Result<>();
        VTBaseSDKManagerExt.getInstance().aliCodePay(orderId, new PreOrderCallback() {
            @Override
            public void onPreOrderSuccess(PreOrderInfoEntity entity) {
                aliPay.ok(entity);
            }

            @Override
            public void onPreOrderFailure(int code, String msg) {
                aliPay.fail(code);
            }
        });
        assertTrue(await(aliPay).get().getAliPayBack().contains(orderId));

        // A new order is NO_SHIPPED. failNext makes only the next call to that path answer 10010,
        // and after markPaid the same order reads DELIVER.
        assertEquals("NO_SHIPPED", orderState(orderId).get().getResult());
        sServer.failNext("pay/order/state", 10010);
        assertEquals(10010, orderState(orderId).code);
        sServer.markPaid(orderId);
        assertEquals("DELIVER", orderState(orderId).get().getResult());
    }

    @Test
    public void logUploadSendsTheFile() throws Exception {
        // A temp file with known content; the server keys uploaded logs by file name, so the same
        // bytes must arrive under that name.
        File log = File.createTempFile("vtlog", ".zip");
        Files.write(log.toPath(), "log lines".getBytes(StandardCharsets.UTF_8));
        Result<Boolean> result = new Result<>();
        VTBaseSDKManagerExt.getInstance().uploadLog(log, new UploadLogCallback() {
            @Override
            public void onSuccess(BaseEntityT<Object> entity, long rtt) {
                result.ok(true);
            }

            @Override
            public void onFailure(int code, String msg) {
                result.fail(code);
            }
        });
        assertTrue(await(result).get());
        assertArrayEquals("log lines".getBytes(StandardCharsets.UTF_8), sServer.mLogFiles.get(log.getName()));
    }

    @Test
    public void feedbackSendsTheImage() throws Exception {
        byte[] image = {1, 2, 3, 4};
        Result<Boolean> result = new Result<>();
        VTBaseSDKManagerExt.getInstance().userFeedback(image, new FeedbackCallback() {
            @Override
            public void onFeedbackSuccess() {
                result.ok(true);
            }

            @Override
            public void onFeedbackFail(int code, String msg) {
                result.fail(code);
            }
        });
        assertTrue(await(result).get());
        // The four bytes must reach the server unchanged.
        assertArrayEquals(image, sServer.lastFeedbackImage());
    }

    @Test
    public void isbnReasonIsSaved() throws Exception {
        Result<BookSaveReasonEntity> result = new Result<>();
        VTBaseSDKManagerExt.getInstance().bookSaveReason("9787000000001", "没有声音", new BookSaveReasonCallback() {
            @Override
            public void onBookSaveReasonSuccess(BookSaveReasonEntity entity) {
                result.ok(entity);
            }

            @Override
            public void onBookSaveReasonFailure(int code, String msg) {
                result.fail(code);
            }
        });
        await(result);
        // Checks for no failure directly, since the entity is not compared.
        assertEquals(-1, result.code);
        // The last pair is read because the shared server keeps every reason saved during the run;
        // each pair is the ISBN, then the reason text.
        String[] saved = sServer.mSaveReasons.get(sServer.mSaveReasons.size() - 1);
        assertArrayEquals(new String[]{"9787000000001", "没有声音"}, saved);
    }

    @Test
    public void fingerDataOfABook() throws Exception {
        Result<BookFingerData> result = new Result<>();
        // Book 201 with key 7201 is the pair that recognition also returns below, as book id and
        // security id.
        cloud().getBookFingerData(201, 7201, new GetBookFingerDataCallback() {
            @Override
            public void onGetBookFingerDataSuccess(BookFingerData data) {
                result.ok(data);
            }

            @Override
            public void onGetBookFingerDataFail(int code, String msg) {
                result.fail(code);
            }
        });
        BookFingerData.PagesBean page = await(result).get().getPages().get(0);
        assertEquals(2011, page.getPageId());
        BookFingerData.PagesBean.FramesBean.PositionBean zone = page.getFrames().get(0).getPosition();
        // Shape type 1, with x = 290 for the second point of the first frame's zone on page 2011.
        assertEquals(1, zone.getShapeType());
        assertEquals(290f, zone.getShape().get(1).getX(), 0);

        Result<BookFingerData> wrongKey = new Result<>();
        cloud().getBookFingerData(201, 1, new GetBookFingerDataCallback() {
            @Override
            public void onGetBookFingerDataSuccess(BookFingerData data) {
                wrongKey.ok(data);
            }

            @Override
            public void onGetBookFingerDataFail(int code, String msg) {
                wrongKey.fail(code);
            }
        });
        // The wrong key 1 gives failure code 1.
        assertEquals(1, await(wrongKey).code);
    }

    /**
     * A gray JPEG camera frame filled by a catalogue page (black when png is null), with a black
     * fingertip disk of radius 12 at (fingerX, fingerY) unless fingerX is negative.
     */
    private static byte[] frame(String png, int fingerX, int fingerY) throws Exception {
        // A null png leaves page null, so the loop condition skips all drawing and the frame stays
        // black.
        BufferedImage page = png == null ? null : ImageIO.read(new File(png));
        BufferedImage gray = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; page != null && y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                // Nearest-neighbour scaling: each frame pixel takes the page pixel at the same
                // fraction of the page size.
                int rgb = page.getRGB(x * page.getWidth() / FRAME_WIDTH, y * page.getHeight() / FRAME_HEIGHT);
                // Gray by the 299/587/114 weights in thousandths: white gives 255, and pure red
                // gives 299 * 255 / 1000 = 76.
                int luma = (299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff)) / 1000;
                // 144 is 12 squared, so the finger is a disk of radius 12.
                boolean finger = fingerX >= 0 && (x - fingerX) * (x - fingerX) + (y - fingerY) * (y - fingerY) <= 144;
                gray.getRaster().setSample(x, y, 0, finger ? 0 : luma);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO writes the one-channel image as a gray JPEG.
        ImageIO.write(gray, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static Result<RecognizeEntity> recognize(byte[] jpeg, int type) throws InterruptedException {
        // Filled by hand with the JPEG, its size, the upload type and an empty JSON context.
        UploadInfo info = new UploadInfo();
        info.imgData = jpeg;
        info.width = FRAME_WIDTH;
        info.height = FRAME_HEIGHT;
        info.uploadDst = type;
        info.algContextJson = "{}";
        Result<RecognizeEntity> result = new Result<>();
        cloud().recognize(info, new RecognizeCallback() {
            @Override
            public void onRecognizeSuccess(RecognizeEntity entity, long rttMs) {
                result.ok(entity);
            }

            @Override
            public void onRecognizeFail(int code, String msg) {
                result.fail(code);
            }
        });
        return await(result);
    }

    @Test
    public void recognitionFindsTheCataloguePageAndTheFingertip() throws Exception {
        // Type 3 asks for both book and finger: the page image yields book 201, page 2011 and
        // similar book 202, and the disk at (520, 100) yields the fingertip.
        RecognizeEntity entity = recognize(frame("stubs/catalogue/201/page1.png", 520, 100), 3).get();
        RecognizeEntity.BrsBean.DataBean brs = entity.getBrs().getData();
        assertEquals(201, brs.getBook().getBookId());
        assertEquals(7201, brs.getBook().getSecurityId());
        assertEquals(2011, brs.getPage().getPageId());
        assertEquals(1, brs.getPage().getPhysicalIndex());
        assertEquals(202, brs.getSimilarBooks().get(0).getBookId());
        // Read in the same six-number layout as the projection test's map, these numbers halve
        // both x and y.
        assertEquals("0.5 0 0 0 0.5 0", new String(Base64.getDecoder().decode(brs.getLocInfo()), StandardCharsets.US_ASCII));
        BookFingerData.Shape tip = entity.getFds().getData().getPoints().get(0);
        // JPEG softens the disk's one-pixel top rows
        assertEquals(520f, tip.getX(), 1);
        // The reported tip is the disk's top edge, 100 - 12 = 88, at its centre x of 520.
        assertEquals(88f, tip.getY(), 3);

        // A black frame with no finger matches no page: 10007.
        assertEquals(10007, recognize(frame(null, -1, -1), 1).code);
        // raw gray bytes are no JPEG
        assertEquals(400, recognize(new byte[FRAME_WIDTH * FRAME_HEIGHT], 1).code);
    }

    @Test
    public void bookInfoNamesTheAudioPackThatDownloads() throws Exception {
        Result<BookInfoEntity> result = new Result<>();
        cloud().getBookInfo(201, 7201, new BookInfoCallback() {
            @Override
            public void onGetBookInfoSuccess(BookInfoEntity entity) {
                result.ok(entity);
            }

            @Override
            public void onGetBookInfoFail(int code, String msg) {
                result.fail(code);
            }
        });
        BookInfoEntity info = await(result).get();
        // The pack URL is the stub's base URL plus res/201.zip.
        assertEquals(1700000000000L, info.getTimestamp());
        assertEquals(sServer.baseUrl() + "res/201.zip", info.getResUrl());

        // downloaded as DownloadMgr does; the pack unzips into the files dir, so a folder a book
        File dir = Files.createTempDirectory("pack").toFile();
        // start(1) has written the whole file by the time it returns, since the file is read right
        // after.
        new NewDownloader(201, info.getResUrl(), dir.getPath(), "201.zip").start(1);
        byte[] zip = Files.readAllBytes(new File(dir, "201.zip").toPath());
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
            // %02x prints a negative byte as its unsigned two hex digits, so the digest becomes 32
            // lowercase characters to compare with getResMd5.
            md5.append(String.format("%02x", b));
        }
        assertEquals(info.getResMd5(), md5.toString());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // The pack holds the audio and finger configs and a zone's audio, all under a 201/ folder.
        assertTrue(names.containsAll(Arrays.asList("201/audio_config.json", "201/finger_config.json", "201/zone1.mp3")));
    }
}
