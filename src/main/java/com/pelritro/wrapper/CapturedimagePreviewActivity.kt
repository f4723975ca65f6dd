package com.pelritro.wrapper

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelritro.wrapper.databinding.ActivityCapturedimagePreviewBinding

/**
 * Shows the picture just saved at the given path; confirm answers RESULT_OK, retake
 * RESULT_CANCELED.
 */
class CapturedimagePreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityCapturedimagePreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.capturedImagePreview.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra(CameraxViewfinderActivity.EXTRA_PATH)))
        binding.imageConfirmButton.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        binding.imageRetakeButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
