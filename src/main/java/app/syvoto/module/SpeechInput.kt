/*
 * Runs one recognition session at a time. start checks that recognition is available, then makes a
 * recogniser and asks for free-form recognition in the given locale, with partial results. Each
 * recogniser gets its own Listener, which reports only while that recogniser is still the one in
 * the field. stop empties the field before tearing down, so callbacks from the old recogniser go
 * unreported.
 */
package app.syvoto.module

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Speech input on Android's SpeechRecognizer: recognised text (partial and final) goes to onResult,
 * the input level in rms dB to onLevel, and a missing recogniser or any error to onUnavailable.
 */
class SpeechInput(
    private val context: Context,
    private val onResult: (String) -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onUnavailable: () -> Unit,
) {
    private var recognizer: SpeechRecognizer? = null

    fun start(locale: String) {
        // With no recognition service present, onUnavailable fires at once and nothing is created.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            onUnavailable()
            return
        }
        val speech = SpeechRecognizer.createSpeechRecognizer(context)
        // Replacing the field also silences the Listener of any earlier recogniser, because
        // current compares by identity.
        recognizer = speech
        speech.setRecognitionListener(Listener(speech))
        speech.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    /** Stops listening and releases the recogniser; nothing is reported after this. */
    fun stop() {
        val speech = recognizer ?: return
        // The field is cleared first, so callbacks fired during stopListening or destroy are
        // ignored.
        recognizer = null
        speech.stopListening()
        speech.destroy()
    }

    private inner class Listener(private val speech: SpeechRecognizer) : RecognitionListener {
        // Only the recogniser in use reports, so a stopped one stays silent.
        private val current get() = recognizer === speech

        private fun deliver(results: Bundle?) {
            // Only the first hypothesis is used, and a missing or empty result is dropped.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (current && !text.isNullOrEmpty()) onResult(text)
        }

        override fun onResults(results: Bundle?) = deliver(results)
        override fun onPartialResults(partialResults: Bundle?) = deliver(partialResults)

        override fun onRmsChanged(rmsdB: Float) {
            if (current) onLevel(rmsdB)
        }

        override fun onError(error: Int) {
            // Every error code, a no-match included, is reported the same way. The recogniser
            // stays set until stop.
            if (current) onUnavailable()
        }

        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }
}
