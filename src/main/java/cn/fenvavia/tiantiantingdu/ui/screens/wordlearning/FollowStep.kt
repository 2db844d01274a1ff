/*
 * Runs the "follow" step of word learning: it shows a word and its phonetic line, records the
 * user's own pronunciation, and shows a 0–100 score with stars. FollowStepView keeps the recording
 * state in Compose state and passes getter and setter lambdas for it to startRecording,
 * beginRecording and endRecording, so those plain functions can read and change the UI state.
 * startRecording checks the microphone permission and either begins at once or asks for it. The
 * permission callback then begins recording itself. beginRecording resets the state, starts
 * AudioRecorderManager and runs a one-second ticker that calls endRecording at MAX_RECORDING_TIME.
 * endRecording stops the recorder and, when a file came back, uploads it in a coroutine and
 * publishes the overall score.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordlearning

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarHalf
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.fenvavia.tiantiantingdu.core.audio.AudioRecorderManager
import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Recording stops automatically after this many seconds. */
private const val MAX_RECORDING_TIME = 7

/**
 * Screen for one word. The mic circle toggles recording, and the score, stars and the two playback
 * buttons appear only after an upload returns a score. onScored receives the same integer that is
 * shown on screen.
 */
@Composable
fun FollowStepView(
    word: WordLearningData,
    onScored: (score: Int) -> Unit = {},
) {
    // The phonetic line flashes only while the coordinator's active key equals phoneticKey. The
    // key is built from word.guid, so another word's playback never lights this line.
    val activePhoneticKey by WordPlaybackCoordinator.activeKey.collectAsState()
    val phoneticKey = "follow.phonetic.${word.guid}"
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keying remember on word.wordName resets all four states to idle when the screen moves to a
    // different word, so a previous score or recording flag never carries over.
    var isRecording by remember(word.wordName) { mutableStateOf(false) }
    var recordingTime by remember(word.wordName) { mutableStateOf(0) }
    var score by remember(word.wordName) { mutableStateOf<Int?>(null) }
    var hasMyRecording by remember(word.wordName) { mutableStateOf(false) }

    // When the word changes or the view leaves composition, this clears isRecording so the ticker
    // loop exits at its next check. It stops the recorder if it is still running. The returned
    // path is dropped here, so no upload or score happens for an interrupted recording.
    DisposableEffect(word.wordName) {
        onDispose {
            isRecording = false
            if (AudioRecorderManager.isRecording()) {
                AudioRecorderManager.stopRecording()
            }
        }
    }

    // The grant result arrives asynchronously after the system dialog. On grant it calls
    // beginRecording directly, skipping startRecording's permission check. On denial it only shows
    // an error toast and the state stays idle.
    val permLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                beginRecording(
                    coroutineScope = scope,
                    isRecording = { isRecording },
                    setIsRecording = { isRecording = it },
                    setScore = { score = it },
                    setHasMyRecording = { hasMyRecording = it },
                    recordingTime = { recordingTime },
                    setRecordingTime = { recordingTime = it },
                    word = word,
                    onScored = onScored,
                )
            } else {
                ToastManager.error("请允许麦克风权限")
            }
        }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.size(29.dp))
        DashedWordCard(wordName = word.wordName)
        // The phonetic line is hidden while recording, which shifts the layout below it upward
        // until recording ends.
        if (!isRecording) {
            Spacer(Modifier.size(29.dp))
            // A null wordSymbolEn shows as empty text, but tapping still tries to play
            // wordVoiceEn.
            GrayPhoneticLine(
                phonetic = word.wordSymbolEn ?: "",
                active = activePhoneticKey == phoneticKey,
                onTap = { WordPlaybackCoordinator.playWithFlash(phoneticKey, word.wordVoiceEn) },
            )
        }
        Spacer(Modifier.size(25.dp))
        Column(
            verticalArrangement = Arrangement.spacedBy(17.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This block appears only when score is non-null. beginRecording sets it back to null,
            // so an old score disappears as soon as a new take starts.
            score?.let { s ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "${s}分",
                        color = scoreColor(s),
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    HalfStarRow(stars = s, color = scoreColor(s))
                }
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(25.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // When there is no score, a 50dp spacer stands in for each side button so the
                    // mic circle stays centred.
                    if (score != null) {
                        PronunciationButton("标准发音") {
                            // Plays the English voice and falls back to the US voice when the
                            // English one is null. It uses its own key, so it does not flash the
                            // phonetic line.
                            WordPlaybackCoordinator.playWithFlash("follow.standard.${word.guid}", word.wordVoiceEn ?: word.wordVoiceUs)
                        }
                    } else {
                        Spacer(Modifier.size(50.dp))
                    }

                    // This gives the mic a separate interaction source with indication null, so
                    // taps show no ripple.
                    val recordSource = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .clip(CircleShape)
                            .clickable(interactionSource = recordSource, indication = null) {
                                // One tap target serves both actions. While recording it stops and
                                // scores the take, otherwise it goes through the permission check
                                // to start one.
                                if (isRecording) {
                                    endRecording(
                                        coroutineScope = scope,
                                        isRecording = { isRecording },
                                        setIsRecording = { isRecording = it },
                                        setRecordingTime = { recordingTime = it },
                                        setHasMyRecording = { hasMyRecording = it },
                                        word = word,
                                        onScored = onScored,
                                        setScore = { score = it },
                                    )
                                } else {
                                    startRecording(
                                        context = context,
                                        permLauncher = permLauncher,
                                        isRecording = { isRecording },
                                        coroutineScope = scope,
                                        setIsRecording = { isRecording = it },
                                        setScore = { score = it },
                                        setHasMyRecording = { hasMyRecording = it },
                                        recordingTime = { recordingTime },
                                        setRecordingTime = { recordingTime = it },
                                        word = word,
                                        onScored = onScored,
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // While recording, three nested blue circles of rising opacity and a small
                        // white rounded square replace the mic icon.
                        if (isRecording) {
                            Box(
                                Modifier
                                    .size(50.dp)
                                    .clip(CircleShape)
                                    .background(Color(0x262E7BFF)),
                            )
                            Box(
                                Modifier
                                    .size(38.dp)
                                    .clip(CircleShape)
                                    .background(Color(0x4D2E7BFF)),
                            )
                            Box(
                                Modifier
                                    .size(25.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF2E7BFF)),
                            )
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(Color.White),
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Filled.Mic,
                                contentDescription = "录音",
                                tint = Color(0xFF2E7BFF),
                                modifier = Modifier.size(50.dp),
                            )
                        }
                    }

                    // This button needs both a saved file (hasMyRecording) and a returned score.
                    // After a failed upload the file exists, but the button stays hidden because
                    // score is still null.
                    if (score != null && hasMyRecording) {
                        PronunciationButton("我的发音") { AudioRecorderManager.playMyRecording() }
                    } else {
                        Spacer(Modifier.size(50.dp))
                    }
                }
                // The counter shows whole seconds from 0 up to MAX_RECORDING_TIME and resets to 0
                // when recording ends.
                Text(
                    text = if (isRecording) "正在录音...(${recordingTime}s)" else "单击录音",
                    color = Color(0xFF747474),
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }

        Spacer(Modifier.weight(1f))
    }
}

// ---------------------------------------------------------------------------
// Pieces
// ---------------------------------------------------------------------------
@Composable
private fun PronunciationButton(
    label: String,
    onClick: () -> Unit,
) {
    // Like the mic circle, it uses indication null, so the whole icon and label column is
    // clickable without a ripple.
    val source = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clickable(interactionSource = source, indication = null) { onClick() },
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(33.dp)
                .clip(CircleShape)
                .background(Color(0xFFE9F5FF)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = null,
                tint = Color(0xFF2E7BFF),
                modifier = Modifier.size(22.dp),
            )
        }
        Text(text = label, color = Color(0xFF555555), fontSize = 12.sp)
    }
}

/** Score is 0–100; rendered as 5 stars in half-star steps. */
@Composable
private fun HalfStarRow(stars: Int, color: Color) {
    // Example: score 73 gives 7.3, which rounds to 7 half-stars. At i=3, half is 6: 7 is not > 7
    // but is > 6, so that star is half. The row reads three full, one half, one empty star. Score
    // 75 rounds up to 8, which gives four full stars.
    val filled = (stars / 10.0).roundToInt() // 0–10 half-stars
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each star i covers half-stars 2i and 2i+1. It is full when filled passes both, half when
        // it passes only the first, and grey outline otherwise. Values above 10 still cap at five
        // full stars.
        for (i in 0 until 5) {
            val half = i * 2
            when {
                filled > half + 1 -> Icon(
                    Icons.Filled.Star,
                    null,
                    tint = color,
                    modifier = Modifier.size(19.dp),
                )

                filled > half -> Icon(
                    Icons.Filled.StarHalf,
                    null,
                    tint = color,
                    modifier = Modifier.size(19.dp),
                )

                else -> Icon(
                    Icons.Filled.StarOutline,
                    null,
                    tint = Color(0xFFDDDDDD),
                    modifier = Modifier.size(19.dp),
                )
            }
        }
    }
}

/**
 * Thresholds are inclusive at the lower bound. Example: 80 is green, 79 and 60 are orange, and 59
 * or below is red.
 */
private fun scoreColor(score: Int): Color = when {
    score >= 80 -> Color(0xFF23CB79)
    score >= 60 -> Color(0xFFDE9922)
    else -> Color(0xFFEB4344)
}

// ---------------------------------------------------------------------------
// Recording helpers
// ---------------------------------------------------------------------------
private fun startRecording(
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isRecording: () -> Boolean,
    coroutineScope: CoroutineScope,
    setIsRecording: (Boolean) -> Unit,
    setScore: (Int?) -> Unit,
    setHasMyRecording: (Boolean) -> Unit,
    recordingTime: () -> Int,
    setRecordingTime: (Int) -> Unit,
    word: WordLearningData,
    onScored: (Int) -> Unit,
) {
    // Repeated taps while a take is running are ignored here before any permission work.
    if (isRecording()) return
    // The permission is checked at each tap. The launcher is used only when the permission is not
    // yet granted, and its callback then calls beginRecording.
    val hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (hasPerm) {
        beginRecording(
            coroutineScope,
            isRecording,
            setIsRecording,
            setScore,
            setHasMyRecording,
            recordingTime,
            setRecordingTime,
            word,
            onScored,
        )
    } else {
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun beginRecording(
    coroutineScope: CoroutineScope,
    isRecording: () -> Boolean,
    setIsRecording: (Boolean) -> Unit,
    setScore: (Int?) -> Unit,
    setHasMyRecording: (Boolean) -> Unit,
    recordingTime: () -> Int,
    setRecordingTime: (Int) -> Unit,
    word: WordLearningData,
    onScored: (Int) -> Unit,
) {
    // This repeats the guard because the permission callback calls beginRecording without going
    // through startRecording.
    if (isRecording()) return
    // Clearing the score and the recording flag first hides the old score and "我的发音" button for
    // the new take.
    setScore(null)
    setHasMyRecording(false)
    setRecordingTime(0)
    // isRecording must be true before the ticker launches, or the while condition would fail at
    // once and the time limit would never fire.
    setIsRecording(true)
    AudioRecorderManager.startRecording()
    // Ticks the elapsed seconds and stops once the time limit is reached.
    coroutineScope.launch {
        // After each one-second delay, isRecording is checked again. A manual stop during that
        // second ends the loop without bumping the counter or calling endRecording twice.
        while (isRecording()) {
            delay(1000)
            if (!isRecording()) return@launch
            // The counter is read back through the getter so it uses the current state value.
            // Example: the seventh tick sets it to 7, which meets MAX_RECORDING_TIME and stops the
            // take about seven seconds after it started.
            setRecordingTime(recordingTime() + 1)
            if (recordingTime() >= MAX_RECORDING_TIME) {
                // This is the automatic stop. It goes through the same endRecording as a manual
                // tap, so the upload and scoring path is identical.
                endRecording(
                    coroutineScope,
                    isRecording,
                    setIsRecording,
                    setRecordingTime,
                    setHasMyRecording,
                    word,
                    onScored,
                    setScore,
                )
                return@launch
            }
        }
    }
}

private fun endRecording(
    coroutineScope: CoroutineScope,
    isRecording: () -> Boolean,
    setIsRecording: (Boolean) -> Unit,
    setRecordingTime: (Int) -> Unit,
    setHasMyRecording: (Boolean) -> Unit,
    word: WordLearningData,
    onScored: (Int) -> Unit,
    setScore: (Int) -> Unit,
) {
    // The guard makes a second stop a no-op, for example when the ticker and a user tap both try
    // to end the same take.
    if (!isRecording()) return
    // A null path means no usable file. The state then goes back to idle with no "my recording"
    // button and no upload.
    val path = AudioRecorderManager.stopRecording()
    // The flag is cleared right after stopping, so the ticker exits and the UI leaves the
    // recording look before the slower upload starts.
    setIsRecording(false)
    setRecordingTime(0)
    setHasMyRecording(path != null)
    if (path == null) return
    // The upload runs in the composition's coroutine scope, so it is cancelled if the view leaves
    // composition before a result returns.
    coroutineScope.launch {
        val scoreResult = AudioRecorderManager.uploadAndEvaluate(word.wordName)
        // On a failed evaluation only a toast appears. score stays null, so neither playback
        // button is shown.
        if (scoreResult == null) {
            ToastManager.error("评分失败")
            return@launch
        }
        val s = scoreResult.overall.toInt()
        // The score is stored for display before onScored reports the same value to the caller.
        setScore(s)
        onScored(s)
    }
}
