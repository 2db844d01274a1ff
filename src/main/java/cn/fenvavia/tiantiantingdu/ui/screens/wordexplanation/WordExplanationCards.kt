/*
 * Renders the cards of a word explanation screen: the word header with pronunciations and
 * meanings, tenses, phrases, affixes, example sentences, derivatives and a story. Each card puts
 * its content inside WeCard, a full-width white rounded container with fixed padding. Cards with
 * audio collect WordPlaybackCoordinator.activeKey and give each playable item its own string key
 * built from a prefix and the item's index. Tapping an item calls playWithFlash with that key and
 * a voice, and the item shows its playing state while the collected key equals its own key.
 */
package cn.fenvavia.tiantiantingdu.ui.screens.wordexplanation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.SlowMotionVideo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fenvavia.tiantiantingdu.core.audio.WordPlaybackCoordinator
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.FlexFlow
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.SpeakerIcon
import cn.fenvavia.tiantiantingdu.ui.screens.wordlearning.colorFromHex

/**
 * Shared palette for the cards; WE_PRIMARY also fills a speed button while its key is the active
 * one.
 */
val WE_CARD_BG = Color.White
val WE_PILL_BG = Color(0xFFE9F5FF)
val WE_TEXT_LIGHT = Color(0xFF999999)
val WE_TEXT_MEDIUM = Color(0xFF666666)
val WE_PRIMARY = Color(0xFF1592FF)

// Each node is appended in its own color; without nodes the fallback text is shown plainly.
fun coloredSentenceText(
  list: List<WEColorText>,
  fallback: String,
): AnnotatedString =
  if (list.isEmpty()) {
    buildAnnotatedString {
      withStyle(SpanStyle(color = Color(0xFF1A1A1A))) { append(fallback) }
    }
  } else {
    buildAnnotatedString {
      list.forEachIndexed { i, n ->
        val hex = n.wordsColor.orEmpty().ifEmpty { "262626" }
        val text = n.words.orEmpty()
        val prefix = if (i == 0 || n.words == ".") "" else " "
        withStyle(SpanStyle(color = colorFromHex(hex, Color(0xFF262626)))) { append(prefix + text) }
      }
    }
  }

// 17dp horizontal padding and 14dp vertical padding.
private fun cardPadding() = PaddingValues(horizontal = 17.dp, vertical = 14.dp)

/**
 * Clip comes before background so the white fill follows the 8dp corners, and padding comes after
 * background so the padded area is white too.
 */
@Composable
private fun WeCard(content: @Composable () -> Unit) {
  Column(
    modifier =
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(WE_CARD_BG)
        .padding(cardPadding()),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    content()
  }
}

// ---- Word detail card ----
@Composable
fun WordDetailCard(data: WordExplanationData) {
  // Collecting the key as state makes the card recompose whenever playback moves to another key,
  // so the chips can update their pulsing.
  val active by WordPlaybackCoordinator.activeKey.collectAsState()
  WeCard {
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        data.wordName.orEmpty(),
        fontSize = 28.sp,
        color = Color(0xFF1A1A1A),
        fontWeight = FontWeight.SemiBold,
      )
      // Builds label-to-(symbol, voice, key) pairs, skipping any symbol that is null or empty; a
      // missing voice does not hide the chip and is passed on as null.
      val pron =
        buildList {
          data.wordSymbolEn?.takeIf { it.isNotEmpty() }?.let { add("英" to Triple(it, data.wordVoiceEn, "we.detail.en")) }
          data.wordSymbolUs?.takeIf { it.isNotEmpty() }?.let { add("美" to Triple(it, data.wordVoiceUs, "we.detail.us")) }
        }
      // The row is left out when both symbols are missing.
      if (pron.isNotEmpty()) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          pron.forEach { (label, trip) ->
            PronChipWE(label, trip.first, trip.second, trip.third, active)
          }
        }
      }
      // A null or empty meanings list draws nothing. Each line is the part of speech, a space and
      // the meaning, so a missing part of speech leaves a leading space.
      data.wordDictionaryMeaningsData?.takeIf { it.isNotEmpty() }?.let { list ->
        Column(
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          list.forEach { m ->
            Text(
              text = "${m.wordPos.orEmpty()} ${m.wordMeaning.orEmpty()}",
              fontSize = 14.sp,
              color = Color(0xFF1A1A1A),
              fontWeight = FontWeight.Medium,
            )
          }
        }
      }
    }
  }
}

/**
 * Clickable sits before padding, so the padded area of the pill is part of the tap target; the
 * speaker pulses only while the active key equals this chip's key.
 */
@Composable
private fun PronChipWE(
  label: String,
  symbol: String,
  voice: String?,
  key: String,
  active: String,
) {
  Row(
    modifier =
      Modifier
        .clip(RoundedCornerShape(8.dp))
        .background(WE_PILL_BG)
        .clickable { WordPlaybackCoordinator.playWithFlash(key, voice) }
        .padding(horizontal = 8.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // For example, label "英" with symbol "ju:" shows as "英[/ju:/]".
    Text(
      "$label[/$symbol/]",
      fontSize = 11.sp,
      color = Color(0xFF1A1A1A),
    )
    SpeakerIcon(pulsing = active == key, size = 11.dp)
  }
}

// ---- Word tenses card ----
@Composable
fun WordTensesCard(data: List<WETense>) {
  val active by WordPlaybackCoordinator.activeKey.collectAsState()
  WeCard {
    FlexFlow(spacing = 6.dp, runSpacing = 6.dp, false, modifier = Modifier.fillMaxWidth()) {
      // Flattens the name entries of every tense into one token list and drops entries with null
      // or empty text; a null color or voice becomes an empty string.
      val tokens =
        buildList {
          data.forEach { t ->
            t.tenseNameData?.forEach { n ->
              if (!n.text.isNullOrEmpty()) {
                add(TenseChipToken(n.text, n.textColor.orEmpty(), n.voice.orEmpty()))
              }
            }
          }
        }
      // Keys come from the index in the list that fromTokens returns, so "we.tense.$i" counts
      // across all tenses, not within each tense.
      TenseToken.fromTokens(tokens).forEachIndexed { i, tk ->
        TenseToken(tk, "we.tense.$i", active)
      }
    }
  }
}

// ---- Word phrases card ----
@Composable
fun WordPhrasesCard(data: List<WEPhrase>) {
  val active by WordPlaybackCoordinator.activeKey.collectAsState()
  WeCard {
    Column(
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      data.forEachIndexed { i, p ->
        val key = "we.phrase.$i"
        Row(
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // The 1-based number has a fixed 14dp width so the phrase columns line up for
          // single-digit numbers.
          Text(
            text = "${i + 1}",
            fontSize = 14.sp,
            color = WE_TEXT_LIGHT,
            modifier = Modifier.width(14.dp),
          )
          Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // Phrase text itself plays on tap.
            Row(
              modifier =
                Modifier
                  .clip(RoundedCornerShape(8.dp))
                  .background(WE_PILL_BG)
                  .clickable {
                    // wordVoiceUs is used only when wordVoiceEn is null; an empty wordVoiceEn
                    // string is still passed on.
                    WordPlaybackCoordinator.playWithFlash(
                      key,
                      p.wordVoiceEn ?: p.wordVoiceUs,
                    )
                  }
                  .padding(horizontal = 8.dp, vertical = 6.dp),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                text = p.wordPhrase.orEmpty(),
                fontSize = 14.sp,
                color = Color(0xFF1A1A1A),
              )
              SpeakerIcon(pulsing = active == key, size = 11.dp)
            }
            Text(
              text = p.wordMeaning.orEmpty(),
              fontSize = 14.sp,
              color = WE_TEXT_MEDIUM,
            )
          }
        }
      }
    }
  }
}

// ---- Word affix card ----
@Composable
fun WordAffixCard(data: WEAffix) {
  // Lines keep the order prefix, suffix, root, story, with null or empty parts dropped; the card
  // is still drawn, empty, when all four are missing.
  val lines =
    listOfNotNull(
      data.wordPrefix?.takeIf { it.isNotEmpty() },
      data.wordSuffix?.takeIf { it.isNotEmpty() },
      data.wordRoot?.takeIf { it.isNotEmpty() },
      data.wordStory?.takeIf { it.isNotEmpty() },
    )
  WeCard {
    Column(
      verticalArrangement = Arrangement.spacedBy(6.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      lines.forEach { l ->
        Text(
          text = l,
          fontSize = 14.sp,
          color = Color(0xFF1A1A1A),
          lineHeight = 20.sp,
        )
      }
    }
  }
}

// ---- Word sentences card ----
@Composable
fun WordSentencesCard(data: List<WESentence>) {
  val active by WordPlaybackCoordinator.activeKey.collectAsState()
  WeCard {
    Column(
      verticalArrangement = Arrangement.spacedBy(12.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      // Each sentence row holds a number, the sentence with its translation, and a slow/normal
      // playback pair on the right.
      data.forEachIndexed { i, s ->
        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // The 2dp top padding lowers the 14sp number to sit level with the 16sp sentence text.
          Text(
            text = "${i + 1}",
            fontSize = 14.sp,
            color = WE_TEXT_LIGHT,
            modifier = Modifier.padding(top = 2.dp),
          )
          // weight(1f) gives the text all the width left over, which keeps the speed pair at the
          // right edge of the row.
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            // With a null or empty textList the whole sentence is shown in one plain color;
            // otherwise the colored nodes are used and the plain sentence is ignored.
            Text(
              text = coloredSentenceText(s.textList.orEmpty(), s.wordRelatedSentences.orEmpty()),
              fontSize = 16.sp,
            )
            Text(
              text = s.wordRelatedSentencesMean.orEmpty(),
              fontSize = 14.sp,
              color = WE_TEXT_MEDIUM,
            )
          }
          Spacer(Modifier.width(6.dp))
          // Both buttons play the same voice and differ only in rate. Their keys differ by index
          // and speed, so only the button that was tapped gets highlighted.
          SpeedPlayerPair(
            slowKey = "we.sent.$i.slow",
            normalKey = "we.sent.$i.normal",
            voice = s.wordRelatedSentencesVoiceEn ?: s.wordRelatedSentencesVoiceUs,
            activeKey = active,
          )
        }
      }
    }
  }
}

/**
 * A fixed 68x28dp pill split into two equal halves by a 1dp divider. The border is drawn after the
 * clip, using the same 14dp shape, so it follows the rounded outline. A half fills with WE_PRIMARY
 * and turns its icon white while activeKey equals that half's key.
 */
@Composable
fun SpeedPlayerPair(
  slowKey: String,
  normalKey: String,
  voice: String?,
  activeKey: String,
) {
  Row(
    modifier =
      Modifier
        .width(68.dp)
        .height(28.dp)
        .clip(RoundedCornerShape(14.dp))
        .border(1.dp, Color(0xFFE5E2E0), RoundedCornerShape(14.dp)),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // Slow
    Box(
      modifier =
        Modifier
          .weight(1f)
          .fillMaxWidth()
          .height(28.dp)
          .background(if (activeKey == slowKey) WE_PRIMARY else Color.White)
          .clickable { WordPlaybackCoordinator.playWithFlash(slowKey, voice, rate = 0.5f) },
      contentAlignment = Alignment.Center,
    ) {
      // The slow half passes rate 0.5f to playWithFlash; the icon has no content description, so
      // screen readers get no label for it.
      Icon(
        imageVector = Icons.Filled.SlowMotionVideo,
        contentDescription = null,
        tint = if (activeKey == slowKey) Color.White else WE_PRIMARY,
        modifier = Modifier.size(13.dp),
      )
    }
    // Divider
    Box(
      modifier =
        Modifier
          .width(1.dp)
          .height(28.dp)
          .background(Color(0xFFE5E2E0)),
    )
    // Normal
    Box(
      modifier =
        Modifier
          .weight(1f)
          .fillMaxWidth()
          .height(28.dp)
          .background(if (activeKey == normalKey) WE_PRIMARY else Color.White)
          .clickable { WordPlaybackCoordinator.playWithFlash(normalKey, voice, rate = 1.0f) },
      contentAlignment = Alignment.Center,
    ) {
      // The normal half passes rate 1.0f and uses a smaller 11dp icon than the slow half's 13dp.
      Icon(
        imageVector = Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = null,
        tint = if (activeKey == normalKey) Color.White else WE_PRIMARY,
        modifier = Modifier.size(11.dp),
      )
    }
  }
}

// ---- Word derivatives card ----
@Composable
fun WordDerivativesCard(data: List<WEDerivative>) {
  val active by WordPlaybackCoordinator.activeKey.collectAsState()
  WeCard {
    Column(
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      data.forEachIndexed { i, d ->
        val key = "we.deriv.$i"
        // Same layout and voice fallback as the phrase rows, with keys under the separate
        // "we.deriv" prefix so derivatives and phrases never light up together.
        Row(
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.Top,
        ) {
          Text(
            text = "${i + 1}",
            fontSize = 14.sp,
            color = WE_TEXT_LIGHT,
            modifier = Modifier.width(14.dp),
          )
          Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            Row(
              modifier =
                Modifier
                  .clip(RoundedCornerShape(8.dp))
                  .background(WE_PILL_BG)
                  .clickable {
                    WordPlaybackCoordinator.playWithFlash(
                      key,
                      d.wordVoiceEn ?: d.wordVoiceUs,
                    )
                  }
                  .padding(horizontal = 8.dp, vertical = 6.dp),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                text = d.wordDerivative.orEmpty(),
                fontSize = 14.sp,
                color = Color(0xFF1A1A1A),
              )
              SpeakerIcon(pulsing = active == key, size = 11.dp)
            }
            // A null or empty meaning list leaves only the pill; each meaning line has the same
            // part-of-speech-then-meaning format as the detail card.
            d.derivativesMeanData?.takeIf { it.isNotEmpty() }?.let { means ->
              Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
              ) {
                means.forEach { m ->
                  Text(
                    text = "${m.wordPos.orEmpty()} ${m.wordMeaning.orEmpty()}",
                    fontSize = 14.sp,
                    color = WE_TEXT_MEDIUM,
                  )
                }
              }
            }
          }
        }
      }
    }
  }
}

// ---- Word story card ----
@Composable
fun WordStoryCard(data: String) {
  // The story is plain text with a taller line height than the affix card, and it has no audio.
  WeCard {
    Text(
      text = data,
      fontSize = 15.sp,
      color = Color(0xFF1A1A1A),
      lineHeight = 22.sp,
    )
  }
}
