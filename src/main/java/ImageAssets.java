/*
 * Keeps every image the game draws in public fields of one lazily created instance, grouped into
 * phases that each have a load and a release method: logos, title and common images, per-stage
 * images, and in-game images. Loading reads PNG files from the application's resources by path
 * with Image.createImage, and releasing sets the fields to null so the images can be reclaimed.
 * The groups overlap: stageFrame and stageTop are written by loadCommonImages and loadStageImages
 * and cleared by releaseStage and releaseEnemyImages. The ship images and subButtonImages are
 * written by both loadCommonImages and loadGameImages. Each load runs in one try block, so the
 * first failing read stops it and the fields after that read keep their previous values.
 */
import javax.microedition.lcdui.Image;

public final class ImageAssets {

    /**
     * Created by the first getInstance call, and no method resets it, so all callers share one set
     * of fields.
     */
    private static ImageAssets instance;

    /**
     * Logo images, set by loadLogos and cleared by releaseLogos.
     */
    public Image logo;
    public Image waitImage;
    public Image smallLogo;

    /**
     * Frame, top and ship images written by loadCommonImages; loadStageImages may replace
     * stageFrame and stageTop.
     */
    public Image stageFrame;
    public Image stageTop;
    public Image redShipImage;
    public Image blueShipImage;
    /**
     * Nine button images in a fixed order: back, menu, no, ok, options, pause, restart, resume and
     * yes at indices 0 to 8.
     */
    public Image[] subButtonImages;

    /**
     * Sparse table of 200 slots filled by loadStageImages, where only certain indices are set; for
     * example 31, 41 and 101 hold the enemy3-1, enemy4-1 and enemy10-1 files, and every slot not
     * written stays null.
     */
    public Image[] enemyImages;
    public Image stage1Barrier1;
    public Image stage1Barrier2;
    public Image stage2Barrier;
    public Image stageBarrierB1;
    public Image stageBarrierB2;
    public Image stage4Image;
    public Image stage4Barrier;
    public Image speakerImage;
    public Image stageBarrierS5a;
    public Image stageBarrierS5b;
    public Image stageBarrier1;
    public Image stageBarrier2;
    public Image stageBarrierS7;
    public Image stageBarrierS8;
    public Image stageBullet;
    public Image stageHeader;
    public Image stageFooter;

    /**
     * In-game images, set by loadGameImages and cleared by releaseGameImages.
     */
    public Image muImage;
    public Image bulletImage;
    public Image onePlayerImage;
    public Image numberImage;
    public Image lifeImage;
    public Image itemImage;
    public Image supporterImage;
    public Image fireImage;
    public Image explosionImage;
    public Image shieldImage;
    public Image bombImage;
    public Image enemy13Image;
    public Image attackImage;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private ImageAssets() {
    }

    public static final ImageAssets getInstance() {
        // Creates the object on first use, and later calls return the same object.
        if (instance == null) {
            instance = new ImageAssets();
        }
        return instance;
    }

    public final void loadLogos() {
        // An exception is caught and ignored, so a missing file leaves that field and the ones
        // after it unchanged.
        try {
            this.logo = Image.createImage("/res/ui/01_bluette_logo.png");
            this.waitImage = Image.createImage("/res/ui/01_wait4u.png");
            this.smallLogo = Image.createImage("/res/ui/01_Small-Logo.png");
        } catch (Exception exception) {
        }
    }

    public final void releaseLogos() {
        // Nulls the three logos so they can be reclaimed, and loadLogos can read them again later.
        this.logo = null;
        this.waitImage = null;
        this.smallLogo = null;
    }

    public final void loadTitle() {
        // loadCommonImages catches its own exceptions, so this catch only covers the title read;
        // if that read throws, the common images are not loaded at all.
        try {
            Image.createImage("/res/ui/01_main_title.png");
            this.loadCommonImages();
        } catch (Exception exception) {
        }
    }

    /**
     * Clears only the frame, top and ship images. subButtonImages stay loaded.
     */
    public final void releaseStage() {
        this.stageFrame = null;
        this.stageTop = null;
        this.redShipImage = null;
        this.blueShipImage = null;
    }

    public final void loadCommonImages() {
        // Rebuilds subButtonImages as a fresh array on each call, so an array a caller still holds
        // from an earlier load is not updated.
        try {
            this.stageTop = Image.createImage("/res/s1/03_s1_2.png");
            this.redShipImage = Image.createImage("/res/c/03_red.png");
            this.blueShipImage = Image.createImage("/res/c/03_blue.png");

            this.subButtonImages = new Image[9];
            this.subButtonImages[0] = Image.createImage("/res/c/01_sub_back.png");
            this.subButtonImages[1] = Image.createImage("/res/c/01_sub_menu.png");
            this.subButtonImages[2] = Image.createImage("/res/c/01_sub_no.png");
            this.subButtonImages[3] = Image.createImage("/res/c/01_sub_ok.png");
            this.subButtonImages[4] = Image.createImage("/res/c/01_sub_options.png");
            this.subButtonImages[5] = Image.createImage("/res/c/01_sub_pause.png");
            this.subButtonImages[6] = Image.createImage("/res/c/01_sub_restart.png");
            this.subButtonImages[7] = Image.createImage("/res/c/01_sub_resume.png");
            this.subButtonImages[8] = Image.createImage("/res/c/01_sub_yes.png");
            // stageTop and stageFrame here come from the same files that loadStageImages reads for
            // stage 0.
            this.stageFrame = Image.createImage("/res/s1/1.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Also clears stageFrame and stageTop, which loadCommonImages and loadStageImages set. The
     * ship images are left in place.
     */
    public final void releaseEnemyImages() {
        this.stageFrame = null;
        this.stageTop = null;

        // The null check lets this run before any stage was loaded, or twice in a row.
        if (this.enemyImages != null) {
            // Clearing each slot before dropping the array also drops the images for any other
            // reference to the same array.
            for (int i = 0; i < this.enemyImages.length; i++) {
                this.enemyImages[i] = null;
            }

            this.enemyImages = null;
        }

        // Every stage-specific field is cleared whichever stage was loaded, because
        // loadStageImages writes only the fields for its own stage and would otherwise leave the
        // previous stage's images in place.
        this.stage1Barrier1 = null;
        this.stage1Barrier2 = null;
        this.stage2Barrier = null;
        this.stageBarrierB1 = null;
        this.stageBarrierB2 = null;
        this.stage4Image = null;
        this.stage4Barrier = null;
        this.stageBarrierS5a = null;
        this.stageBarrierS5b = null;
        this.stageBarrier1 = null;
        this.stageBarrier2 = null;
        this.stageBarrierS7 = null;
        this.stageBarrierS8 = null;
        this.stageBullet = null;
        this.stageHeader = null;
        this.stageFooter = null;
        this.speakerImage = null;
    }

    /**
     * stageNumber is zero-based: 0 to 7 read from folders s1 to s8, and any other value loads only
     * the shared enemy images. For example, stageNumber 2 reads from /res/s3, adds enemy slot 11,
     * and reuses the frame file in /res/s2.
     */
    public final void loadStageImages(int stageNumber) {
        try {
            // A new array on each call replaces the previous table, and 200 slots cover the
            // highest index used, 101.
            this.enemyImages = new Image[200];

            // These enemy slots are filled for every stage before the stage-specific branch.
            this.enemyImages[1] = Image.createImage("/res/c/03_enemy1.png");
            this.enemyImages[31] = Image.createImage("/res/c/03_enemy3-1.png");
            this.enemyImages[4] = Image.createImage("/res/c/03_enemy4.png");
            this.enemyImages[5] = Image.createImage("/res/c/03_enemy5.png");
            this.enemyImages[6] = Image.createImage("/res/c/03_enemy6.png");
            this.enemyImages[8] = Image.createImage("/res/c/03_enemy8.png");
            this.enemyImages[10] = Image.createImage("/res/c/03_enemy10.png");
            this.enemyImages[101] = Image.createImage("/res/c/03_enemy10-1.png");
            this.enemyImages[12] = Image.createImage("/res/c/03_enemy12.png");
            this.enemyImages[13] = Image.createImage("/res/c/03_2l.png");

            // Only stage 0 writes stageTop, so other stages keep whatever stageTop already holds:
            // the image from loadCommonImages, or null if releaseEnemyImages or releaseStage
            // cleared it.
            if (stageNumber == 0) {
                this.stageTop = Image.createImage("/res/s1/03_s1_2.png");
                this.stage1Barrier1 = Image.createImage("/res/s1/03_s1_b1.png");
                this.stage1Barrier2 = Image.createImage("/res/s1/03_s1_b2.png");
                this.stageFrame = Image.createImage("/res/s1/1.png");
            } else if (stageNumber == 1) {
                this.speakerImage = Image.createImage("/res/c/03_spk.png");
                this.stage2Barrier = Image.createImage("/res/s2/03_s2_b.png");
                this.stageFrame = Image.createImage("/res/s2/1.png");
            } else if (stageNumber == 2) {
                this.stageHeader = Image.createImage("/res/s3/03_s3_2.png");
                this.stageBarrierB1 = Image.createImage("/res/s3/03_s3_b1.png");
                this.stageBarrierB2 = Image.createImage("/res/s3/03_s3_b2.png");
                this.enemyImages[11] = Image.createImage("/res/s3/03_enemy11.png");
                // Stages 1 and 2 use the same frame file.
                this.stageFrame = Image.createImage("/res/s2/1.png");
            } else if (stageNumber == 3) {
                this.stage4Image = Image.createImage("/res/s4/03_s4_9.png");
                this.stage4Barrier = Image.createImage("/res/s4/03_s4_b.png");
                this.stageHeader = Image.createImage("/res/s4/03_s4_2.png");
                this.stageFrame = Image.createImage("/res/s4/1.png");
            } else if (stageNumber == 4) {
                this.enemyImages[7] = Image.createImage("/res/s5/03_enemy7.png");
                this.stageHeader = Image.createImage("/res/s5/03_s5_2.png");
                // Stages 4 and 6 use frame files named differently from the 1.png the other stages
                // use.
                this.stageFrame = Image.createImage("/res/s5/03_s5_1.png");
                this.stageBarrierS5a = Image.createImage("/res/s5/03_s5_b_1.png");
                this.stageBarrierS5b = Image.createImage("/res/s5/03_s5_b_2.png");
            } else if (stageNumber == 5) {
                this.stageBarrier1 = Image.createImage("/res/s6/03_s6_b1.png");
                this.stageBarrier2 = Image.createImage("/res/s6/03_s6_b2.png");
                this.stageHeader = Image.createImage("/res/s6/03_s6_2.png");
                this.stageFrame = Image.createImage("/res/s6/1.png");
            } else if (stageNumber == 6) {
                this.enemyImages[41] = Image.createImage("/res/s7/03_enemy4-1.png");
                this.stageBarrierS7 = Image.createImage("/res/s7/03_s7_b.png");
                this.stageFrame = Image.createImage("/res/s7/03_s7_1.png");
                this.stageHeader = Image.createImage("/res/s7/03_s7_3.png");
                this.stageFooter = Image.createImage("/res/s7/03_s7_2.png");
                this.speakerImage = Image.createImage("/res/c/03_spk.png");
            } else if (stageNumber == 7) {
                this.stageBarrierS8 = Image.createImage("/res/s8/03_s8_b.png");
                this.stageBullet = Image.createImage("/res/s8/03_s8_7.png");
                this.stageHeader = Image.createImage("/res/s8/03_s8_2.png");
                this.stageFrame = Image.createImage("/res/s8/1.png");
            }
        } catch (Exception exception) {
            // A failure stops the load at that file, and the slots and fields read before it keep
            // their images.
            exception.printStackTrace();
        }
    }

    /**
     * Also drops subButtonImages, so one of the load methods must run again before the buttons are
     * drawn. The ship images are kept.
     */
    public final void releaseGameImages() {
        this.attackImage = null;
        this.enemy13Image = null;
        this.muImage = null;
        this.shieldImage = null;
        this.bulletImage = null;
        this.itemImage = null;
        this.supporterImage = null;
        this.onePlayerImage = null;
        this.numberImage = null;
        this.lifeImage = null;
        this.explosionImage = null;
        this.fireImage = null;

        // The null check lets this run when no buttons were loaded, for example on a second call
        // in a row.
        if (this.subButtonImages != null) {
            for (int i = 0; i < this.subButtonImages.length; i++) {
                this.subButtonImages[i] = null;
            }

            this.subButtonImages = null;
        }

        this.bombImage = null;
    }

    /**
     * Loads the in-game images and the button set, replacing any previous subButtonImages array on
     * each call.
     */
    public final void loadGameImages() {
        try {
            // Reloads the ship images, so a game can start after releaseStage has cleared them.
            this.redShipImage = Image.createImage("/res/c/03_red.png");
            this.blueShipImage = Image.createImage("/res/c/03_blue.png");
            this.attackImage = Image.createImage("/res/c/03_a.png");
            this.enemy13Image = Image.createImage("/res/c/03_e13m.png");
            this.muImage = Image.createImage("/res/c/03_mu.png");
            this.shieldImage = Image.createImage("/res/c/03_shl.png");
            this.bulletImage = Image.createImage("/res/c/03_bul.png");
            this.itemImage = Image.createImage("/res/c/03_it.png");
            this.supporterImage = Image.createImage("/res/c/03_supporter.png");
            this.onePlayerImage = Image.createImage("/res/c/01_1p2p.png");
            this.numberImage = Image.createImage("/res/c/01_num.png");
            this.lifeImage = Image.createImage("/res/c/01_life.png");
            this.explosionImage = Image.createImage("/res/c/03_explosion.png");
            this.fireImage = Image.createImage("/res/c/03_fire.png");

            // Replaces any button array from loadCommonImages with a new one holding the same nine
            // files.
            this.subButtonImages = new Image[9];
            this.subButtonImages[0] = Image.createImage("/res/c/01_sub_back.png");
            this.subButtonImages[1] = Image.createImage("/res/c/01_sub_menu.png");
            this.subButtonImages[2] = Image.createImage("/res/c/01_sub_no.png");
            this.subButtonImages[3] = Image.createImage("/res/c/01_sub_ok.png");
            this.subButtonImages[4] = Image.createImage("/res/c/01_sub_options.png");
            this.subButtonImages[5] = Image.createImage("/res/c/01_sub_pause.png");
            this.subButtonImages[6] = Image.createImage("/res/c/01_sub_restart.png");
            this.subButtonImages[7] = Image.createImage("/res/c/01_sub_resume.png");
            this.subButtonImages[8] = Image.createImage("/res/c/01_sub_yes.png");

            // When GameCanvas.playWidth is 240 the bomb image is not read, so bombImage keeps its
            // prior value, which is null after releaseGameImages.
            if (GameCanvas.playWidth != 240) {
                this.bombImage = Image.createImage("/res/c/03_bomb.png");
            }

            if (GameCanvas.screenHeight == 320) {
                Image.createImage("/res/c/03_minimap.png");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
