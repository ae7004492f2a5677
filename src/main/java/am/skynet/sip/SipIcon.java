/*
 * Custom view that draws one line icon, chosen by kind, on a 24-unit grid scaled and centred to
 * fit the view. A kind ending in "_off" draws the base icon with a diagonal slash across it. Any
 * kind not listed, including "end", falls through to a phone handset, and "end" rotates it. The
 * kind string also serves as the content description.
 */
package am.skynet.sip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Мелкие векторные иконки, рисуемые линиями на Canvas. */
public class SipIcon extends View {
    /**
     * Both values are fixed at construction, so the drawing never changes for a given instance.
     */
    final String kind; final int color;

    public SipIcon(Context c, String kind, int color) {
        super(c); this.kind = kind; this.color = color;
        setContentDescription(kind);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The save is paired with the restore at the end, so the translate, scale and rotate do
        // not leak into later drawing.
        super.onDraw(canvas); canvas.save();
        // The smaller side sets the scale to keep the icon square; for example, a 48×72 view gives
        // scale 2, a 48-unit square.
        float scale = Math.min(getWidth(), getHeight()) / 24f;
        // Centres the square; for the 48×72 example, the offset is (0, 12).
        canvas.translate((getWidth() - 24 * scale) / 2f, (getHeight() - 24 * scale) / 2f);
        canvas.scale(scale, scale);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setColor(color);
        // The stroke width is in grid units, so it grows with the scale, e.g. 3.6 px at scale 2.
        p.setStrokeWidth(1.8f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setStyle(Paint.Style.STROKE);
        // Strips the suffix so "mic_off" draws the "mic" shapes.
        String base = kind.replace("_off", "");
        switch (base) {
            case "back": Path b = new Path(); b.moveTo(9,5); b.lineTo(22,5); b.lineTo(22,19); b.lineTo(9,19); b.lineTo(2,12); b.close(); canvas.drawPath(b,p); canvas.drawLine(12,9,18,15,p); canvas.drawLine(18,9,12,15,p); break;
            case "chat": canvas.drawRoundRect(3,3,21,18,4,4,p); canvas.drawLine(6,18,6,22,p); canvas.drawLine(6,22,11,18,p); canvas.drawLine(7,8,17,8,p); canvas.drawLine(7,12,15,12,p); break;
            // Coordinates 5, 12 and 19 on each axis give a 3×3 grid of nine filled dots.
            case "keys": p.setStyle(Paint.Style.FILL); for (int y=5; y<=19; y+=7) for (int x=5; x<=19; x+=7) canvas.drawCircle(x,y,1.8f,p); break;
            // The same three x positions on the centre line give three dots in a row.
            case "more": p.setStyle(Paint.Style.FILL); for (int x=5; x<=19; x+=7) canvas.drawCircle(x,12,1.4f,p); break;
            case "missed": canvas.drawLine(21,6,12,15,p); canvas.drawLine(12,15,4,7,p); canvas.drawLine(4,7,4,15,p); canvas.drawLine(4,7,12,7,p); break;
            case "outgoing": canvas.drawLine(5,19,19,5,p); canvas.drawLine(9,5,19,5,p); canvas.drawLine(19,5,19,15,p); break;
            case "incoming": canvas.drawLine(19,5,5,19,p); canvas.drawLine(5,9,5,19,p); canvas.drawLine(5,19,15,19,p); break;
            case "video": canvas.drawRoundRect(2,5,16,19,3,3,p); Path pv=new Path(); pv.moveTo(16,9); pv.lineTo(22,6); pv.lineTo(22,18); pv.lineTo(16,15); canvas.drawPath(pv,p); break;
            case "shield": Path sh=new Path(); sh.moveTo(12,2); sh.lineTo(21,6); sh.lineTo(19,15); sh.quadTo(17,20,12,23); sh.quadTo(7,20,5,15); sh.lineTo(3,6); sh.close(); canvas.drawPath(sh,p); canvas.drawLine(8,12,11,15,p); canvas.drawLine(11,15,16,9,p); break;
            // Arcs starting at 180° sweep over the top to form shoulders below each head circle.
            case "people": canvas.drawCircle(9,7,3,p); canvas.drawArc(2,12,16,25,180,180,false,p); canvas.drawCircle(18,8,2.5f,p); canvas.drawArc(14,13,24,23,225,135,false,p); break;
            case "headset": canvas.drawArc(3,3,21,21,180,180,false,p); canvas.drawRoundRect(3,11,7,21,2,2,p); canvas.drawRoundRect(17,11,21,21,2,2,p); break;
            case "check": canvas.drawLine(4,12,9,18,p); canvas.drawLine(9,18,21,5,p); break;
            case "mic": canvas.drawRoundRect(9,2,15,14,3,3,p); canvas.drawArc(5,5,19,18,0,180,false,p); canvas.drawLine(12,18,12,22,p); canvas.drawLine(8,22,16,22,p); break;
            case "speaker": Path cone=new Path(); cone.moveTo(3,9); cone.lineTo(7,9); cone.lineTo(12,5); cone.lineTo(12,19); cone.lineTo(7,15); cone.lineTo(3,15); cone.close(); canvas.drawPath(cone,p); canvas.drawArc(9,6,21,18,-60,120,false,p); canvas.drawArc(7,2,25,22,-55,110,false,p); break;
            case "transfer": canvas.drawLine(4,20,4,14,p); canvas.drawArc(4,6,16,22,180,90,false,p); canvas.drawLine(10,6,21,6,p); canvas.drawLine(21,6,16,2,p); canvas.drawLine(21,6,16,11,p); break;
            case "search": canvas.drawCircle(10,10,6,p); canvas.drawLine(15,15,21,21,p); break;
            case "flip": canvas.drawRoundRect(3,6,21,20,3,3,p); canvas.drawLine(8,6,10,3,p); canvas.drawLine(10,3,14,3,p); canvas.drawLine(14,3,16,6,p); canvas.drawArc(8,9,16,17,25,280,false,p); canvas.drawLine(16,10,16,13,p); canvas.drawLine(16,13,13,13,p); break;
            case "pause": canvas.drawLine(8,5,8,19,p); canvas.drawLine(16,5,16,19,p); break;
            case "copy": canvas.drawRoundRect(7,7,21,22,3,3,p); canvas.drawLine(3,17,3,3,p); canvas.drawLine(3,3,17,3,p); break;
            case "details": for (int y=6; y<=18; y+=6) { canvas.drawCircle(4,y,.7f,p); canvas.drawLine(9,y,21,y,p); } break;
            case "delete": canvas.drawLine(3,6,21,6,p); canvas.drawLine(9,3,15,3,p); canvas.drawRoundRect(6,6,18,22,2,2,p); canvas.drawLine(10,10,10,18,p); canvas.drawLine(14,10,14,18,p); break;
            case "person": canvas.drawCircle(12,7,3.5f,p); canvas.drawArc(4,13,20,26,180,180,false,p); canvas.drawLine(4,19.5f,20,19.5f,p); break;
            case "arrow": canvas.drawLine(20,12,4,12,p); canvas.drawLine(4,12,10,6,p); canvas.drawLine(4,12,10,18,p); break;
            default:
                // The check uses the full kind, so "end" turns the handset 135° about the centre
                // but "end_off" does not.
                if (kind.equals("end")) canvas.rotate(135,12,12);
                Path phone = new Path(); phone.moveTo(5,2); phone.lineTo(9,6); phone.lineTo(7,9); phone.cubicTo(9,13,11,15,15,17); phone.lineTo(18,15); phone.lineTo(22,19); phone.lineTo(19,22); phone.cubicTo(10,22,2,14,2,5); phone.close();
                canvas.drawPath(phone,p);
        }
        // The style is reset to STROKE because "keys" and "more" switch the paint to FILL; the
        // slash is slightly thicker than the icon lines.
        if (kind.endsWith("_off")) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.2f); canvas.drawLine(3,2,21,22,p); }
        canvas.restore();
    }
}
