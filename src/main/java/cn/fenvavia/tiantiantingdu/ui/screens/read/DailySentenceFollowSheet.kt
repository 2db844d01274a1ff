/*
 * Drives a shadow-reading sheet for one daily sentence: it shows the English and Chinese text,
 * plays a sample, records the user, has the recording uploaded and scored, and can publish a
 * scored attempt. All screen state lives in remembered Compose state inside
 * DailySentenceFollowSheet. The stop button hands the recorded file to uploadAndScoreRecording,
 * whose setter lambdas fill in the score, evaluation, uploaded URL and flags; publishing becomes
 * possible once isEvaluated is true and then calls publishSentence. Scoring and publishing each
 * keep their job and launch generation in a separate EvaluationSession, and both are invalidated
 * when the sheet leaves composition.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.read

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import cn.fenvavia.tiantiantingdu.core.audio.SimpleAudioPlayer
import cn.fenvavia.tiantiantingdu.core.audio.WavRecorder
import cn.fenvavia.tiantiantingdu.data.model.VoiceEvaluation
import cn.fenvavia.tiantiantingdu.ui.components.ToastManager
import cn.fenvavia.tiantiantingdu.ui.theme.Theme
import java.io.File
import kotlinx.coroutines.launch

/**
 * Renders the sheet and owns its whole flow; onScoreComplete is handed to the scoring call and
 * onPublished to the publish call, and learnerCount appears in the title bar only when above zero.
 */
@Composable
fun DailySentenceFollowSheet(
    enText: String,
    cnText: String,
    audioUrl: String,
    sentenceGuid: String,
    learnerCount: Int,
    recommendDate: String,
    onDismiss: () -> Unit,
    onScoreComplete: (Int) -> Unit,
    onPublished: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled by Compose when the sheet leaves
    // composition, which ends any upload or publish still running.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // The recorder is remembered so the instance started in beginRecording is the same one stopped
    // by the stop button and by onDispose.
    val recorder = remember { WavRecorder() }

    // 状态
    var recordingStatus by remember { mutableStateOf(0) } // 0=空闲 1=录音中 2=已录
    var isSamplePlaying by remember { mutableStateOf(false) }
    var isUserPlaying by remember { mutableStateOf(false) }
    var isEvaluated by remember { mutableStateOf(false) }
    var score by remember { mutableStateOf(0) }
    var evaluation by remember { mutableStateOf<VoiceEvaluation?>(null) }
    var recordedFile by remember { mutableStateOf<File?>(null) }
    var uploadedUrl by remember { mutableStateOf("") }
    var isPublished by remember { mutableStateOf(false) }
    var isUploading by remember { mutableStateOf(false) }
    var isPublishing by remember { mutableStateOf(false) }
    // Scoring and publishing use separate sessions, so beginRecording can invalidate the scoring
    // session without touching a publish that is already in flight.
    val session = remember { EvaluationSession() }
    val publishSession = remember { EvaluationSession() }

    // SimpleAudioPlayer is one shared player for the sample and the user's take, so both flags are
    // cleared together whichever one was actually playing.
    fun stopAllAudio() {
        SimpleAudioPlayer.stop()
        isSamplePlaying = false
        isUserPlaying = false
    }

    // Clears every result of the previous take, which turns the publish and replay buttons off
    // again before the new recording starts; isPublishing and publishSession are left untouched.
    fun beginRecording() {
        stopAllAudio()
        session.invalidate()
        recordedFile = null
        isEvaluated = false
        score = 0
        evaluation = null
        uploadedUrl = ""
        isPublished = false
        isUploading = false
        recorder.start()
        recordingStatus = 1
    }

    // On grant, recording starts the same way as when permission was already held; on denial only
    // a toast is shown and the status stays idle.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            beginRecording()
        } else {
            ToastManager.error("请前往系统设置允许麦克风权限")
        }
    }

    // Keyed on Unit, so the effect runs once and its cleanup runs when the sheet is removed,
    // stopping playback and the recorder and invalidating both sessions.
    DisposableEffect(Unit) {
        onDispose {
            session.invalidate()
            publishSession.invalidate()
            SimpleAudioPlayer.stop()
            recorder.stop()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White),
    ) {
        // 标题栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The close control stops any playback before calling onDismiss.
            Text(
                "×",
                color = Color(0xFF999999),
                fontSize = 28.sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .size(56.dp)
                    .clickable { stopAllAudio(); onDismiss() },
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                "跟读测评",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF191919),
            )
            Spacer(modifier = Modifier.weight(1f))
            // When no count is shown, the 56 dp spacer matches the 56 dp close button so the title
            // stays centred.
            if (learnerCount > 0) {
                Text(
                    "${learnerCount}人已跟读",
                    color = Color(0xFF999999),
                    fontSize = 11.sp,
                    modifier = Modifier.padding(end = 16.dp),
                )
            } else {
                Spacer(modifier = Modifier.width(56.dp))
            }
        }

        HorizontalDivider()

        // 文本内容
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // After scoring, the sentence takes the colour of its score band; for example, a
                // score of 65 uses the 50–79 colour.
                Text(
                    enText,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Medium,
                    color = if (isEvaluated) scoreColor(score.toDouble()) else Color(0xFF191919),
                    textAlign = TextAlign.Center,
                )
                Text(
                    cnText,
                    color = Color(0xFF666666),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The grid needs both a non-null evaluation and isEvaluated, so it disappears as soon
            // as beginRecording resets either one.
            evaluation?.let { eval ->
                if (isEvaluated) ScoreGrid(score, eval)
            }
        }

        HorizontalDivider()

        // 底部按钮区
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While recording, the four buttons are replaced by a single stop button, so none of
            // them can be tapped mid-take.
            if (recordingStatus == 1) {
                // 录音中
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.linearGradient(
                                    listOf(Color(0xFFFF6B6B), Color(0xFFFF5252)),
                                ),
                            )
                            .clickable {
                                // The status moves to 2 even if stop() returns null. In that case
                                // no upload starts and recordedFile stays null, so replay and
                                // publish stay disabled.
                                recordedFile = recorder.stop()
                                recordingStatus = 2
                                recordedFile?.let { file ->
                                    val generation = session.generation
                                    isUploading = true
                                    // The job is stored on the session alongside the generation it
                                    // was launched with.
                                    session.job = coroutineScope.launch {
                                        uploadAndScoreRecording(
                                            file, enText, generation, session, onScoreComplete,
                                            { isUploading = it }, { evaluation = it }, { score = it },
                                            { uploadedUrl = it }, { isEvaluated = it },
                                        )
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Stop, null, modifier = Modifier.size(20.dp), tint = Color.White)
                    }
                    Text("点击结束", color = Color(0xFF666666), fontSize = 11.sp)
                }
            } else {
                // 四按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Toggles the sample: a second tap stops it, and the player's completion
                    // callback clears the flag when playback ends on its own.
                    FollowBtn(
                        Icons.Filled.VolumeUp,
                        "听示范",
                        selected = isSamplePlaying,
                        disabled = isPublishing,
                        onClick = {
                            if (audioUrl.isEmpty()) {
                                ToastManager.warning("音频地址缺失")
                                return@FollowBtn
                            }
                            if (isSamplePlaying) { stopAllAudio() } else {
                                stopAllAudio(); isSamplePlaying = true
                                SimpleAudioPlayer.play(audioUrl) { isSamplePlaying = false }
                            }
                        },
                    )
                    // Permission is checked on every tap, so a permission revoked in system
                    // settings is requested again rather than failing in the recorder.
                    FollowBtn(
                        Icons.Filled.Mic,
                        "点击跟读",
                        disabled = isPublishing,
                        onClick = {
                            if (recordingStatus == 1) return@FollowBtn
                            val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                            if (hasPermission) {
                                beginRecording()
                            } else {
                                launcher.launch(Manifest.permission.RECORD_AUDIO)
                            }
                        },
                    )
                    // The null check repeats the disabled rule so the click handler stays correct
                    // even if that rule changes.
                    FollowBtn(
                        Icons.Filled.PlayCircle,
                        "我的跟读",
                        selected = isUserPlaying,
                        disabled = recordedFile == null || isPublishing,
                        onClick = {
                            val file = recordedFile
                            if (file == null) {
                                ToastManager.warning("请先录音")
                                return@FollowBtn
                            }
                            if (isUserPlaying) { stopAllAudio() } else {
                                stopAllAudio(); isUserPlaying = true
                                SimpleAudioPlayer.play(file.absolutePath) { isUserPlaying = false }
                            }
                        },
                    )
                    // The enable rule omits uploadedUrl, so an evaluated take whose URL came back
                    // empty still shows an enabled button; tapping it hits the guard below and
                    // shows the upload toast.
                    FollowBtn(
                        Icons.AutoMirrored.Filled.Send,
                        "发布跟读",
                        disabled = !(isEvaluated && !isPublished && !isPublishing),
                        onClick = {
                            if (!isEvaluated || isPublished || isPublishing || uploadedUrl.isEmpty()) {
                                if (uploadedUrl.isEmpty()) ToastManager.warning("录音上传失败，请重试")
                                return@FollowBtn
                            }
                            val eval = evaluation ?: return@FollowBtn
                            isPublishing = true
                            val generation = publishSession.generation
                            publishSession.job = coroutineScope.launch {
                                // uploadedUrl and score are passed as getter lambdas, so each call
                                // reads the state value current at that moment rather than a copy
                                // taken at launch.
                                publishSentence(
                                    sentenceGuid, recommendDate, enText, eval,
                                    generation, publishSession, onPublished,
                                    { uploadedUrl }, { score }, { isPublished = it },
                                    { isPublishing = it },
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Each button takes an equal weight of the row, so the four share its width evenly. When disabled,
 * clicks are switched off and the whole column is drawn at 40% alpha.
 */
@Composable
private fun RowScope.FollowBtn(icon: ImageVector, label: String, selected: Boolean = false, disabled: Boolean = false, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable(enabled = !disabled) { onClick() }
            .then(if (disabled) Modifier.alpha(0.4f) else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The selected state swaps colours: a filled primary circle with a white icon instead of a
        // light circle with a primary-coloured icon.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (selected) Theme.primary else Color(0xFFE5EFFF)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = if (selected) Color.White else Theme.primary)
        }
        Text(label, color = Color(0xFF666666), fontSize = 11.sp)
    }
}

/**
 * Shows the overall score next to three sub-scores. Sub-score labels are truncated with toInt
 * while their colour uses the unrounded value, so 79.9 reads "79%" and takes the 50–79 colour.
 */
@Composable
private fun ScoreGrid(score: Int, eval: VoiceEvaluation) {
    Row(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(8.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ScoreItem("${score}分", "评分", score.toDouble(), modifier = Modifier.weight(1f))
        Divider()
        ScoreItem("${eval.fluencyV.toInt()}%", "流利度", eval.fluencyV, modifier = Modifier.weight(1f))
        Divider()
        ScoreItem("${eval.pronunciationV.toInt()}%", "准确度", eval.pronunciationV, modifier = Modifier.weight(1f))
        Divider()
        ScoreItem("${eval.integrityV.toInt()}%", "完整度", eval.integrityV, modifier = Modifier.weight(1f))
    }
}

/**
 * Draws one grid cell; the number is coloured by its score band and the label stays grey.
 */
@Composable
private fun ScoreItem(value: String, label: String, score: Double, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(value, color = scoreColor(score), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color(0xFF999999), fontSize = 11.sp)
    }
}

/**
 * This private Divider, not a Material one, draws the 1 × 50 dp vertical line between score cells.
 */
@Composable
private fun Divider() {
    Box(Modifier.width(1.dp).height(50.dp).background(Color(0xFFE8E8E8)))
}

/**
 * Bands are inclusive at the lower edge: 80 and above, then 50 up to below 80, then everything
 * lower, including negative values. For example, 50.0 falls in the middle band and 49.9 in the
 * lowest.
 */
private fun scoreColor(score: Double): Color {
    return when { score >= 80 -> Color(0xFF4CAF50); score >= 50 -> Color(0xFFFF9800); else -> Color(0xFFF44336) }
}
