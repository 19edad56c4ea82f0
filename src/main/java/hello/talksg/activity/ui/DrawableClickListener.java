package hello.talksg.activity.ui;

/**
 * Told which compound drawable of a MyFontPictureEditText was tapped.
 */
public interface DrawableClickListener {

    enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

    void onClick(DrawablePosition target);
}
