/*
 * Builds advice text for a Record by picking random strings from string-array resources by value
 * bands. getTitle picks one line from the overall score. getDetail joins three picks: one for
 * sleep degree, one for relaxation degree and one from the first matching rule over relaxation,
 * sleep, duration and score. getItemRandom reads each array through the held Context.
 */
package cn.allenex.naptime.utils

import android.content.Context

import cn.allenex.naptime.R
import cn.allenex.naptime.model.Record

import java.util.Random

class Tip(context: Context, record: Record) {
  private var context: Context? = context
  private var record: Record? = record

  fun getTitle(): String? {
    val score = record?.score?.toInt()
    // The bands are 0, 1–30, 31–60, 61–80 and 81–100. A null record or score, or a value outside
    // 0..100 such as 120 or -5, falls back to the zero-score array.
    return when (score) {
      0 -> getItemRandom(R.array.tip_score_0)
      in 1..30 -> getItemRandom(R.array.tip_score_30)
      in 31..60 -> getItemRandom(R.array.tip_score_60)
      in 61..80 -> getItemRandom(R.array.tip_score_80)
      in 81..100 -> getItemRandom(R.array.tip_score_100)
      else -> getItemRandom(R.array.tip_score_0)
    }
  }

  fun getDetail(): String? {
    var tip = ""
    val score = record?.score?.toInt()
    // The !! throws NullPointerException when the record or one of these three fields is null,
    // while score alone may stay null.
    val sleepDegree = record?.sleepDegree?.toInt()!!
    val relaxDegree = record?.relaxDegree?.toInt()!!
    val duration = record?.durationInMinute!!
    when (sleepDegree) {
      0 -> tip += getItemRandom(R.array.tip_sleep_0)
      in 1..30 -> tip += getItemRandom(R.array.tip_sleep_30)
      in 31..60 -> tip += getItemRandom(R.array.tip_sleep_60)
      in 61..80 -> tip += getItemRandom(R.array.tip_sleep_80)
      in 81..100 -> tip += getItemRandom(R.array.tip_sleep_100)
      else -> tip += getItemRandom(R.array.tip_sleep_0)
    }
    when (relaxDegree) {
      0 -> tip += getItemRandom(R.array.tip_relax_0)
      in 1..30 -> tip += getItemRandom(R.array.tip_relax_30)
      in 31..60 -> tip += getItemRandom(R.array.tip_relax_60)
      in 61..80 -> tip += getItemRandom(R.array.tip_relax_80)
      in 81..100 -> tip += getItemRandom(R.array.tip_relax_100)
      else -> tip += getItemRandom(R.array.tip_relax_0)
    }
    // Rules are tried from top to bottom and the first match wins, so relaxation outranks sleep,
    // then duration, then score. Example: relax 70, sleep 45 and duration 90 pick tip_b2, even
    // though the duration also exceeds 60.
    tip += when {
      relaxDegree == 0 -> getItemRandom(R.array.tip_c0)
      relaxDegree in 0..30 -> getItemRandom(R.array.tip_c1)
      relaxDegree in 31..60 -> getItemRandom(R.array.tip_c2)
      sleepDegree in 0..30 -> getItemRandom(R.array.tip_b1)
      sleepDegree in 31..60 -> getItemRandom(R.array.tip_b2)
      duration > 60 -> getItemRandom(R.array.tip_d4)
      duration in 41..60 -> getItemRandom(R.array.tip_d3)
      // A null score matches neither range and reaches the tip_c3 fallback.
      score in 61..80 -> getItemRandom(R.array.tip_a3)
      score in 81..100 -> getItemRandom(R.array.tip_a4)
      else -> getItemRandom(R.array.tip_c3)
    }
    return tip
  }

  private fun getItemRandom(stringsId: Int): String {
    val tips = context?.resources?.getStringArray(stringsId)
    val random = Random()
    // nextInt needs a positive bound, so an empty array throws IllegalArgumentException. A null
    // context or resources throws at the !!.
    val index = random.nextInt(tips!!.size)
    return tips[index]
  }
}
