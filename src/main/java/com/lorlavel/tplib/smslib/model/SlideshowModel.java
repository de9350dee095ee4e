package com.lorlavel.tplib.smslib.model;

import android.content.Context;
import android.text.TextUtils;

import com.lorlavel.tplib.smslib.extra.CharacterSets;
import com.lorlavel.tplib.smslib.extra.EncodedStringValue;
import com.lorlavel.tplib.smslib.extra.PduBody;
import com.lorlavel.tplib.smslib.extra.PduPart;
import com.lorlavel.tplib.smslib.extra.PduPersister;

import java.util.ArrayList;

/**
 * The slides of an MMS. toPduBody makes the message body (a SMIL part that lays the slides out,
 * then one part per medium); createFromPduBody turns a stored body back into slides.
 */
public class SlideshowModel extends Model {
    private static final String SMIL = "application/smil";

    private final Context mContext;
    private final LayoutModel mLayout;
    private final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();

    private SlideshowModel(Context context) {
        mContext = context;
        mLayout = new LayoutModel();
    }

    public static SlideshowModel createNew(Context context) {
        return new SlideshowModel(context);
    }

    /**
     * Walks the parts in order, leaving out the SMIL part and parts that are no text, picture,
     * video or sound. A part opens a new slide when the current slide already has a medium it
     * cannot stand beside, so "picture, text, picture, text" gives two slides.
     */
    public static SlideshowModel createFromPduBody(Context context, PduBody pb) {
        SlideshowModel slideshow = new SlideshowModel(context);
        LayoutModel layout = slideshow.mLayout;
        SlideModel slide = null;
        for (int i = 0; i < pb.getPartsNum(); i++) {
            PduPart part = pb.getPart(i);
            if (part.getContentType() == null) {
                continue;
            }
            String contentType = PduPersister.toIsoString(part.getContentType());
            byte[] location = part.getContentLocation() != null ? part.getContentLocation() : part.getName();
            String src = location != null ? PduPersister.toIsoString(location) : "part" + i;

            MediaModel media;
            if (SMIL.equals(contentType)) {
                continue;
            } else if (contentType.startsWith("text/")) {
                media = new TextModel(context, contentType, src, part.getCharset(), part.getData(), layout.getTextRegion());
            } else if (contentType.startsWith("image/")) {
                media = new ImageModel(context, contentType, src, part.getDataUri(), layout.getImageRegion());
            } else if (contentType.startsWith("video/")) {
                media = new VideoModel(context, contentType, src, part.getDataUri(), layout.getImageRegion());
            } else if (contentType.startsWith("audio/") || "application/ogg".equals(contentType)) {
                media = new AudioModel(context, contentType, src, part.getDataUri());
            } else {
                continue;
            }

            if (slide == null || slide.isTaken(media)) {
                slide = new SlideModel(slideshow);
                slideshow.add(slide);
            }
            slide.add(media);
        }
        return slideshow;
    }

    public LayoutModel getLayout() {
        return mLayout;
    }

    public void add(SlideModel slide) {
        mSlides.add(slide);
    }

    public SlideModel get(int location) {
        return mSlides.get(location);
    }

    public int size() {
        return mSlides.size();
    }

    /**
     * The bytes of all media of all slides.
     */
    public int getCurrentMessageSize() {
        int size = 0;
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide.getMedia()) {
                size += media.getMediaSize();
            }
        }
        return size;
    }

    /**
     * The SMIL part comes first (Content-ID &lt;smil&gt;); each medium follows with its src as
     * Content-Location and, without the extension, as Content-ID. Texts are carried as UTF-8
     * data, other media by their Uri.
     */
    public PduBody toPduBody() {
        StringBuilder smil = new StringBuilder();
        smil.append("<smil><head><layout><root-layout width=\"").append(mLayout.getLayoutWidth())
                .append("\" height=\"").append(mLayout.getLayoutHeight()).append("\"/>");
        appendRegion(smil, mLayout.getImageRegion());
        appendRegion(smil, mLayout.getTextRegion());
        smil.append("</layout></head><body>");

        ArrayList<PduPart> parts = new ArrayList<PduPart>();
        for (SlideModel slide : mSlides) {
            smil.append("<par dur=\"").append(slide.getDuration()).append("ms\">");
            for (MediaModel media : slide.getMedia()) {
                String src = media.getSrc();
                int dot = src.lastIndexOf('.');
                PduPart part = new PduPart();
                part.setContentType(media.getContentType().getBytes());
                part.setContentLocation(src.getBytes());
                part.setContentId(("<" + (dot > 0 ? src.substring(0, dot) : src) + ">").getBytes());
                if (media instanceof TextModel) {
                    part.setCharset(CharacterSets.UTF_8);
                    part.setData(new EncodedStringValue(((TextModel) media).getText()).getTextString());
                } else {
                    part.setDataUri(media.getUri());
                }
                parts.add(part);

                String tag = media.isText() ? "text" : media.isImage() ? "img" : media.isVideo() ? "video" : "audio";
                smil.append('<').append(tag).append(" src=\"").append(TextUtils.htmlEncode(src)).append('"');
                if (media.getRegion() != null) {
                    smil.append(" region=\"").append(media.getRegion().getRegionId()).append('"');
                }
                smil.append("/>");
            }
            smil.append("</par>");
        }
        smil.append("</body></smil>");

        PduBody pb = new PduBody();
        PduPart smilPart = new PduPart();
        smilPart.setContentType(SMIL.getBytes());
        smilPart.setContentId("<smil>".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setData(new EncodedStringValue(smil.toString()).getTextString());
        pb.addPart(smilPart);
        for (PduPart part : parts) {
            pb.addPart(part);
        }
        return pb;
    }

    /**
     * After the body was stored, points each medium at its stored part.
     */
    public void sync(PduBody pb) {
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide.getMedia()) {
                PduPart part = pb.getPartByContentLocation(media.getSrc());
                if (part != null && part.getDataUri() != null) {
                    media.setUri(part.getDataUri());
                }
            }
        }
    }

    private static void appendRegion(StringBuilder smil, RegionModel region) {
        smil.append("<region id=\"").append(region.getRegionId()).append("\" left=\"").append(region.getLeft())
                .append("\" top=\"").append(region.getTop()).append("\" width=\"").append(region.getWidth())
                .append("\" height=\"").append(region.getHeight()).append("\" fit=\"meet\"/>");
    }
}
