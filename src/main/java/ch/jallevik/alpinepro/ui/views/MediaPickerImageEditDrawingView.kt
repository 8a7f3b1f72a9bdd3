package ch.jallevik.alpinepro.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import ch.jallevik.alpinepro.R

import java.io.FileOutputStream

/**
 * Drawing view for editing images in the media picker.
 *
 */
class MediaPickerImageEditDrawingView(context: Context, attrs: AttributeSet): View(context, attrs){
    // region class members
    companion object {
        // The width of the resized image (in pixels)
        const val resizedImageWidth: Int = 1080
    }
    // Drawing variables
    private var backgroundPaint = Paint()
    private var drawPath: Path? = null
    private var drawPaint: Paint? = null
    private var canvasPaint: Paint? = null
    private var brushSize: Float = 0F
    // Background image variables
    private var bg: Bitmap?= null
    // Canvas size
    private var canvasWidth: Int = 0
    private var canvasHeight: Int = 0
    // endregion


    // region init
    /**
     * Initializes the drawing area. Sets the background and brush configurations.
     *
     * @param imagePath path to the image to edit
     */
    fun initialize(imagePath: String) {
        // Stroke width is in pixels of this view, not of the stored bitmap.
        brushSize = 10F
        // Set the painting configuration
        drawPath = Path()
        drawPaint = Paint()
        drawPaint!!.color = resources.getColor(R.color.colorAccent)
        drawPaint!!.isAntiAlias = true
        drawPaint!!.strokeWidth = brushSize
        drawPaint!!.style = Paint.Style.STROKE
        drawPaint!!.strokeJoin = Paint.Join.ROUND
        drawPaint!!.strokeCap = Paint.Cap.ROUND
        // Dithering smooths the scaled bitmap when it is drawn into the target rectangle.
        canvasPaint = Paint(Paint.DITHER_FLAG)
        backgroundPaint.color = resources.getColor(R.color.mediaPickerBackground)
        backgroundPaint.style = Paint.Style.FILL
        // Load the image to be edited and refresh the drawing view; a file that no longer decodes
        // (the preview may come from Picasso's memory cache) leaves the view empty
        val selectedImageBitmap = BitmapFactory.decodeFile(imagePath) ?: return
        // Height keeps the source aspect ratio at a fixed width. For example, 4000x3000 becomes
        // 1080x810. Multiplying before dividing keeps integer precision.
        bg = Bitmap.createScaledBitmap(selectedImageBitmap,
                resizedImageWidth,
                resizedImageWidth * selectedImageBitmap.height / selectedImageBitmap.width,
                false)
        invalidate()
    }
    // endregion


    // region save
    /**
     * Saves the edited image as JPEG to the given path.
     *
     * @param imagePath target path for the marked image
     */
    fun saveFile(imagePath: String) {
        // Renders at the view's size, with background bands, image and strokes exactly as on
        // screen. This is only valid after layout, since createBitmap rejects a zero width or
        // height.
        val editBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(editBitmap)
        draw(canvas)
        try {
            val fos = FileOutputStream(imagePath)
            // use closes the stream when writing fails too; a second close does nothing.
            fos.use {
                // Quality 100 is the highest JPEG setting. The strokes are baked into the pixels.
                editBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
            }
        } catch(e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
    // endregion


    // region drawing functions
    /**
     * Stores the size of the drawing area.
     *
     * @param w width of the drawing area
     * @param h height of the drawing area
     * @param oldw width of the drawing area before the update
     * @param oldh height of the drawing area before the update
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Kept for saveFile, which sizes its bitmap from these values.
        canvasWidth = w
        canvasHeight = h
    }

    /**
     * Overrides the default functionality of the onDraw method.
     * Resizes and draws the selected image and the drawn path.
     *
     * @param canvas drawing area
     */
    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until initialize has run. That call also sets drawPath and drawPaint,
        // so the non-null assertions below hold.
        if(bg != null) {
            // Scale the image
            val sourceRectangleBackground = Rect(0, 0, bg!!.width, bg!!.height)
            // Fits the image to the canvas width and centres it vertically. For example, a
            // 1080x1920 canvas and 1080x810 image give a top offset of (1920 - 810) / 2 = 555.
            val targetHeight = canvas.width.toFloat() / bg!!.width.toFloat() * bg!!.height
            val targetRectangleBackground = Rect(0,
                    ((canvas.height.toFloat() - targetHeight) / 2F).toInt(),
                    canvas.width,
                    ((canvas.height.toFloat() - targetHeight) / 2F).toInt() + targetHeight.toInt()
            )
            // Draw the background and the image
            canvas.drawRect(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat(), backgroundPaint)
            canvas.drawBitmap(bg!!, sourceRectangleBackground, targetRectangleBackground, canvasPaint)
            canvas.drawPath(drawPath!!, drawPaint!!)
        }
    }

    /**
     * Starts drawing when the user touches the screen.
     *
     * @param event touch event
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchX = event.x
        val touchY = event.y
        // Draw when the user touches the screen
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each touch starts a new subpath in the same Path, so earlier strokes remain.
                // Before initialize, drawPath is null and touches draw nothing.
                drawPath?.moveTo(touchX, touchY)
            }
            MotionEvent.ACTION_MOVE -> {
                drawPath?.lineTo(touchX, touchY)
            }
            MotionEvent.ACTION_UP -> {
                if(drawPath != null && drawPaint != null) {
                    drawPath?.lineTo(touchX, touchY)
                }
            }
            else -> return false
        }
        invalidate()
        // Returning true for ACTION_DOWN is what makes the view receive the following MOVE and UP
        // events.
        return true
    }
    // endregion
}
