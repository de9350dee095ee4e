package com.lorlavel.tplib.smslib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One slide: at most one text, and either a picture or a video, and a sound unless there is a
 * video. Adding a medium replaces the one it cannot stand beside.
 */
public class SlideModel extends Model {
    private static final int DEFAULT_DURATION = 5000;

    private final int mDuration;
    private TextModel mText;
    private ImageModel mImage;
    private VideoModel mVideo;
    private AudioModel mAudio;

    /**
     * An empty slide; it joins the slideshow through SlideshowModel.add.
     */
    public SlideModel(SlideshowModel slideshow) {
        this(DEFAULT_DURATION, new ArrayList<MediaModel>());
    }

    /**
     * @param duration how long the slide shows, in milliseconds
     */
    public SlideModel(int duration, ArrayList<MediaModel> mediaList) {
        mDuration = duration;
        for (MediaModel media : mediaList) {
            add(media);
        }
    }

    public void add(MediaModel media) {
        if (media instanceof TextModel) {
            mText = (TextModel) media;
        } else if (media instanceof ImageModel) {
            mImage = (ImageModel) media;
            mVideo = null;
        } else if (media instanceof VideoModel) {
            mVideo = (VideoModel) media;
            mImage = null;
            mAudio = null;
        } else if (media instanceof AudioModel) {
            mAudio = (AudioModel) media;
            mVideo = null;
        }
    }

    /**
     * True when adding the medium would replace one this slide already has.
     */
    boolean isTaken(MediaModel media) {
        if (media instanceof TextModel) {
            return hasText();
        } else if (media instanceof ImageModel) {
            return hasImage() || hasVideo();
        } else if (media instanceof VideoModel) {
            return hasImage() || hasVideo() || hasAudio();
        }
        return hasAudio() || hasVideo();
    }

    /**
     * The media in the order they are shown and sent: picture or video, sound, text.
     */
    List<MediaModel> getMedia() {
        List<MediaModel> media = new ArrayList<MediaModel>(3);
        MediaModel[] all = { mImage, mVideo, mAudio, mText };
        for (MediaModel m : all) {
            if (m != null) {
                media.add(m);
            }
        }
        return media;
    }

    public int getDuration() {
        return mDuration;
    }

    public boolean hasText() {
        return mText != null;
    }

    public boolean hasImage() {
        return mImage != null;
    }

    public boolean hasVideo() {
        return mVideo != null;
    }

    public boolean hasAudio() {
        return mAudio != null;
    }

    public TextModel getText() {
        return mText;
    }

    public ImageModel getImage() {
        return mImage;
    }

    public VideoModel getVideo() {
        return mVideo;
    }

    public AudioModel getAudio() {
        return mAudio;
    }
}
