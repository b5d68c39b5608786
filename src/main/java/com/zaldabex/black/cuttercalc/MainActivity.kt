/*
 * A calculator screen with two independent groups of fields, where one field in each group is the
 * result and the rest are inputs. The first group relates S to Sz × Z × N1 / 1000, and the second
 * relates V to D × π × N2 / 1000. A long press picks which field of a group is the result: it sets
 * mode1 or mode2, turns that field blue and disabled, and moves the TextWatchers so only input
 * fields trigger calculate1 or calculate2. The result is written back into the chosen field. Input
 * texts are restored from SharedPreferences in onCreate and saved in onPause, and all fields type
 * through the custom keyboard.
 */
package com.zaldabex.black.cuttercalc

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat
import java.util.Random

@Suppress(
    "PrivatePropertyName",
    "NonAsciiCharacters",
    "NestedLambdaShadowedImplicitParameter",
    "JoinDeclarationAndAssignment"
)

/**
 * The current text of the EditTexts is the only copy of the numbers, since every calculation
 * rereads the other fields. Which field is the result is recorded only in mode1/mode2 and in which
 * fields currently carry a watcher, so those three must always be changed together.
 */
class MainActivity : AppCompatActivity() {

    // это идентификаторы для файла настроек
    private val APP_PREFERENCES = "mysettings"
    /**
     * Keys for the five fields that are saved. S and V have no key and are always rebuilt by
     * calculation in onCreate.
     */
    private val APP_PREFERENCES_SZ = "Sz"
    private val APP_PREFERENCES_Z = "Z"
    private val APP_PREFERENCES_N1 = "N1"
    private val APP_PREFERENCES_D = "D"
    private val APP_PREFERENCES_N2 = "N2"
    private lateinit var mSettings: SharedPreferences

    // эти переменные нужны для выбора, какое поле определено как расчетное
    private var mode1 = 1
    /**
     * mode1 values 1..4 make S, Sz, Z, N1 the result, and mode2 values 1..3 make V, D, N2 the
     * result. Neither is saved, so each start begins with S and V as results, which matches the
     * blue, disabled state set in onCreate.
     */
    private var mode2 = 1

    // эти поля ввода нужны для установки значений в программном коде
    lateinit var mSz: EditText
    /**
     * Assigned in onCreate. Reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mZ: EditText
    lateinit var mN1: EditText
    lateinit var mD: EditText
    lateinit var mN2: EditText

    // этот объект добавляет "наш" пользовательский клавиатурный блок на экран
    private lateinit var mCustomKeyboard: CustomKeyboard

    // 7 TextWatcher для назначения блоков, управляющих полями при выборе этих полей
    private lateinit var watcherS: TextWatcher
    /**
     * A watcher is attached only to a field that is currently an input. The result field's watcher
     * is removed, so writing the result with setText does not start another calculation on itself.
     */
    private lateinit var watcherSz: TextWatcher
    private lateinit var watcherZ: TextWatcher
    private lateinit var watcherN1: TextWatcher
    private lateinit var watcherV: TextWatcher
    private lateinit var watcherD: TextWatcher
    private lateinit var watcherN2: TextWatcher

    // эти форматы нужны для форматирования вывода в полях
    private val decimalFormat_1 = DecimalFormat("0.0")
    private val decimalFormat_2 = DecimalFormat("0.00")

    // метод добавляет пункты в пункт настроек Меню
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    // метод описывает действия при выборе пунктов настроек Меню
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // DialogFragment.show() adds the dialog through the fragment manager itself. Any unknown
        // item falls back to the superclass, which returns false.
        return when (item.itemId) {
            R.id.action_how_to_use -> {
                val helpFragment = HelpFragment()
                helpFragment.show(fragmentManager, "how_to_use_dialog")
                fragmentTransaction.commit()
                true
            }
            R.id.action_modes -> {
                val modesFragment = ModesFragment()
                modesFragment.show(fragmentManager, "modes_dialog")
                fragmentTransaction.commit()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set the user interface layout for this Activity
        // The layout file is defined in the project res/layout/activity_main.xml file
        setContentView(R.layout.activity_main)

        val mS: EditText = findViewById(R.id.editTextS)  // находим на разметке нужные поля для фокуса
        mS.setTextColor(Color.BLUE)                      // устанавливаем одно поле на вывод данных
        mS.isEnabled = false                             // в настройках изначально - "фиксированное"
        // Only S and V start blue and disabled. The remaining fields keep their layout colour and
        // state until a long press recolours a group.
        mSz = findViewById(R.id.editTextSz)
        mZ = findViewById(R.id.editTextZ)
        mN1 = findViewById(R.id.editTextN1)
        val mV: EditText = findViewById(R.id.editTextV)  // находим вторую группу нужных полей
        mV.setTextColor(Color.BLUE)                      // устанавливаем поле, по умолчанию на вывод
        mV.isEnabled = false                             // в настройках изначально - "фиксированное"
        mD = findViewById(R.id.editTextD)                // другие - для ввода данных
        mN2 = findViewById(R.id.editTextN2)

        // создаем наш пользовательский клавиатурный объект и назначаем
        // его группой элементов, которые будут использоваться для ввода данных
        mCustomKeyboard = CustomKeyboard(this, R.id.keyboardView, R.layout.qwerty)
        // All seven fields are registered, including the disabled result fields, so the keyboard
        // keeps working after the result moves to another field.
        mCustomKeyboard.registerEditText(mS)
        mCustomKeyboard.registerEditText(mSz)
        mCustomKeyboard.registerEditText(mZ)
        mCustomKeyboard.registerEditText(mN1)
        mCustomKeyboard.registerEditText(mV)
        mCustomKeyboard.registerEditText(mD)
        mCustomKeyboard.registerEditText(mN2)

        // этап загрузки последних сохраненных настроек или инициализации ею
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)
        // These setText calls run before any watcher is attached, so loading saved values triggers
        // no calculation. The string defaults apply only when a key has never been saved.
        mSz.setText(mSettings.getString(APP_PREFERENCES_SZ, "0.2"))
        mZ.setText(mSettings.getString(APP_PREFERENCES_Z, "2"))
        mN1.setText(mSettings.getString(APP_PREFERENCES_N1, "10000"))
        mD.setText(mSettings.getString(APP_PREFERENCES_D, "100"))
        mN2.setText(mSettings.getString(APP_PREFERENCES_N2, "10000"))

        // по умолчанию сразу происходит расчет значений
        // для расчетных полей первой и второй группы
        calculate1(mode1, "", mSz.text.toString(), mZ.text.toString(), mN1.text.toString(), mS)
        // With the defaults, S = 0.2 × 2 × 10000 / 1000 = 4.0 and V = 100 × π × 10000 / 1000 ≈
        // 3141.6. This works because mode1 and mode2 are both 1 here.
        calculate2(mode2, "", mD.text.toString(), mN2.text.toString(), mV)


        // картинка на экране
        val hedgehogImageView = findViewById<ImageView>(R.id.imageView)
        // определяем на рандоме, какую картинку отобразить
        val randomHedgehog = Random().nextInt(8) + 1
        // устанавливаем картинку
        when (randomHedgehog) {
            // nextInt(8) + 1 gives 1..8, so every numbered branch is reachable and the else branch
            // only guards the when.
            1 -> hedgehogImageView.setImageResource(R.drawable.bup_001)
            2 -> hedgehogImageView.setImageResource(R.drawable.bup_002)
            3 -> hedgehogImageView.setImageResource(R.drawable.bup_003)
            4 -> hedgehogImageView.setImageResource(R.drawable.bup_004)
            5 -> hedgehogImageView.setImageResource(R.drawable.bup_005)
            6 -> hedgehogImageView.setImageResource(R.drawable.bup_006)
            7 -> hedgehogImageView.setImageResource(R.drawable.bup_007)
            8 -> hedgehogImageView.setImageResource(R.drawable.bup_008)
            else -> hedgehogImageView.setImageResource(R.drawable.bup_001)
        }


        // настраиваем 7 TextWatcher, которые добавляются к полям ввода данных
        // блоки для фиксирования данных на поле для вывода расчетного значения
        watcherS = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
                // While typing, an empty field or a lone "." counts as 0. Any other text that does
                // not parse is turned into 0 by the catch blocks in calculate1.
                val value = if (s.isNotEmpty() && s.toString() != ".") s.toString() else "0"
                // There is no branch for mode 1, because S is the result then and this watcher is
                // not attached to it.
                when (mode1) {
                    2 -> {
                        // The result field's own argument is passed as "", since calculate1 never
                        // reads the slot of the field it is computing.
                        calculate1(mode1, value, "", mZ.text.toString(), mN1.text.toString(), mSz)
                    }
                    3 -> calculate1(
                        mode1,
                        value,
                        mSz.text.toString(),
                        "",
                        mN1.text.toString(),
                        mZ
                    )
                    4 -> {
                        calculate1(mode1, value, mSz.text.toString(), mZ.text.toString(), "", mN1)
                    }
                }
            }
        }
        watcherSz = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
                val value = if (s.isNotEmpty() && s.toString() != ".") s.toString() else "0"
                when (mode1) {
                    // Same pattern as watcherS. The edited text goes into the Sz slot and the
                    // result's slot is left empty.
                    1 -> {
                        calculate1(mode1, "", value, mZ.text.toString(), mN1.text.toString(), mS)
                    }
                    3 -> calculate1(
                        mode1,
                        mS.text.toString(),
                        value,
                        "",
                        mN1.text.toString(),
                        mZ
                    )
                    4 -> {
                        calculate1(mode1, mS.text.toString(), value, mZ.text.toString(), "", mN1)
                    }
                }
            }
        }
        watcherZ = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
                val value = if (s.isNotEmpty() && s.toString() != ".") s.toString() else "0"
                when (mode1) {
                    // Same pattern again for Z. Branches exist for modes 1, 2 and 4, but not 3,
                    // when Z is the result and this watcher is detached.
                    1 -> {
                        calculate1(mode1, "", mSz.text.toString(), value, mN1.text.toString(), mS)
                    }
                    2 -> calculate1(
                        mode1,
                        mS.text.toString(),
                        "",
                        value,
                        mN1.text.toString(),
                        mSz
                    )
                    4 -> {
                        calculate1(mode1, mS.text.toString(), mSz.text.toString(), value, "", mN1)
                    }
                }
            }
        }
        watcherN1 = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
                val value = if (s.isNotEmpty() && s.toString() != ".") s.toString() else "0"
                when (mode1) {
                    // N1 drives every result except itself, as in the watchers above.
                    1 -> {
                        calculate1(mode1, "", mSz.text.toString(), mZ.text.toString(), value, mS)
                    }
                    2 -> calculate1(
                        mode1,
                        mS.text.toString(),
                        "",
                        mZ.text.toString(),
                        value,
                        mSz
                    )
                    3 -> {
                        calculate1(mode1, mS.text.toString(), mSz.text.toString(), "", value, mZ)
                    }
                }
            }
        }
        watcherV = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
                val value = if (s.isNotEmpty() && s.toString() != ".") s.toString() else "0"
                // In mode 1, V is the result and this watcher is detached, so only D and N2 can be
                // recomputed from it.
                when (mode2) {
                    2 -> {
                        calculate2(mode2, value, "", mN2.text.toString(), mD)
                    }
                    3 -> calculate2(mode2, value, mD.text.toString(), "", mN2)
                }
            }
        }
        watcherD = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
                val value = if (s.isNotEmpty() && s.toString() != ".") s.toString() else "0"
                // D feeds V in mode 1 or N2 in mode 3.
                when (mode2) {
                    1 -> {
                        calculate2(mode2, "", value, mN2.text.toString(), mV)
                    }
                    3 -> calculate2(mode2, mV.text.toString(), value, "", mN2)
                }
            }
        }
        watcherN2 = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
                val value = if (s.isNotEmpty() && s.toString() != ".") s.toString() else "0"
                // N2 feeds V in mode 1 or D in mode 2.
                when (mode2) {
                    1 -> {
                        calculate2(mode2, "", mD.text.toString(), value, mV)
                    }
                    2 -> calculate2(mode2, mV.text.toString(), "", value, mD)
                }
            }
        }

        // подключаем обработчики изменения текста к полям ввода первой группы
        // (поле S изначально расчетное)
        mSz.addTextChangedListener(watcherSz)
        // This initial attachment matches mode1 = 1: S, the result, gets no watcher.
        mZ.addTextChangedListener(watcherZ)
        mN1.addTextChangedListener(watcherN1)
        // обработка событий долгого нажатия на ПЕРВОЕ поле - выбор его расчетным:
        // - меняется режим mode1 (от 1 до 4)
        // - выбранное поле становится синим и недоступным для редактирования
        // - остальные поля чернеют и доступны для ввода
        // - обработчик изменения текста снимается с выбранного поля и ставится на остальные
        mS.setOnLongClickListener {
            // Each long press keeps the same three steps in step with each other. It sets the
            // mode, recolours the fields, and detaches the result's watcher while attaching the
            // others' before enabling them.
            mode1 = 1
            mS.setTextColor(Color.BLUE)
            mSz.setTextColor(Color.BLACK)
            mZ.setTextColor(Color.BLACK)
            mN1.setTextColor(Color.BLACK)
            mS.removeTextChangedListener(watcherS)
            mSz.addTextChangedListener(watcherSz)
            mZ.addTextChangedListener(watcherZ)
            mN1.addTextChangedListener(watcherN1)
            // Disabling the result field keeps the user from typing into a value the watchers
            // overwrite.
            mS.isEnabled = false
            mSz.isEnabled = true
            mZ.isEnabled = true
            mN1.isEnabled = true
            // Returning true consumes the long press, so no further handling of it follows.
            true
        }
        // обработка событий долгого нажатия на ВТОРОЕ поле, аналогично первому по ранее описанному сценарию
        mSz.setOnLongClickListener {
            // Sz becomes the result. Its new value is computed only on the next edit of S, Z or
            // N1; nothing is recalculated here.
            mode1 = 2
            mS.setTextColor(Color.BLACK)
            mSz.setTextColor(Color.BLUE)
            mZ.setTextColor(Color.BLACK)
            mN1.setTextColor(Color.BLACK)
            mS.addTextChangedListener(watcherS)
            mSz.removeTextChangedListener(watcherSz)
            mZ.addTextChangedListener(watcherZ)
            mN1.addTextChangedListener(watcherN1)
            mS.isEnabled = true
            mSz.isEnabled = false
            mZ.isEnabled = true
            mN1.isEnabled = true
            true
        }
        // обработка событий долгого нажатия на ТРЕТЬЕ поле, аналогично первому по ранее описанному сценарию
        mZ.setOnLongClickListener {
            mode1 = 3
            mS.setTextColor(Color.BLACK)
            mSz.setTextColor(Color.BLACK)
            mZ.setTextColor(Color.BLUE)
            mN1.setTextColor(Color.BLACK)
            mS.addTextChangedListener(watcherS)
            mSz.addTextChangedListener(watcherSz)
            mZ.removeTextChangedListener(watcherZ)
            mN1.addTextChangedListener(watcherN1)
            mS.isEnabled = true
            mSz.isEnabled = true
            mZ.isEnabled = false
            mN1.isEnabled = true
            true
        }
        // обработка событий долгого нажатия на ЧЕТВЕРТОЕ поле, аналогично первому по ранее описанному сценарию
        mN1.setOnLongClickListener {
            mode1 = 4
            mS.setTextColor(Color.BLACK)
            mSz.setTextColor(Color.BLACK)
            mZ.setTextColor(Color.BLACK)
            mN1.setTextColor(Color.BLUE)
            mS.addTextChangedListener(watcherS)
            mSz.addTextChangedListener(watcherSz)
            mZ.addTextChangedListener(watcherZ)
            mN1.removeTextChangedListener(watcherN1)
            mS.isEnabled = true
            mSz.isEnabled = true
            mZ.isEnabled = true
            mN1.isEnabled = false
            true
        }

        // обработчики событий для второй группы полей
        // правило долгого нажатия - как и для первой группы
        mD.addTextChangedListener(watcherD)
        // V starts as the second group's result, so it gets no watcher here, matching mode2 = 1.
        mN2.addTextChangedListener(watcherN2)
        mV.setOnLongClickListener {
            // Same switching pattern as the first group, limited to V, D and N2.
            mode2 = 1
            mV.setTextColor(Color.BLUE)
            mD.setTextColor(Color.BLACK)
            mN2.setTextColor(Color.BLACK)
            mV.removeTextChangedListener(watcherV)
            mD.addTextChangedListener(watcherD)
            mN2.addTextChangedListener(watcherN2)
            mV.isEnabled = false
            mD.isEnabled = true
            mN2.isEnabled = true
            true
        }
        mD.setOnLongClickListener {
            // D becomes the second group's result and is recomputed on the next edit of V or N2.
            mode2 = 2
            mV.setTextColor(Color.BLACK)
            mD.setTextColor(Color.BLUE)
            mN2.setTextColor(Color.BLACK)
            mV.addTextChangedListener(watcherV)
            mD.removeTextChangedListener(watcherD)
            mN2.addTextChangedListener(watcherN2)
            mV.isEnabled = true
            mD.isEnabled = false
            mN2.isEnabled = true
            true
        }
        mN2.setOnLongClickListener {
            // N2 becomes the result and is recomputed on the next edit of V or D.
            mode2 = 3
            mV.setTextColor(Color.BLACK)
            mD.setTextColor(Color.BLACK)
            mN2.setTextColor(Color.BLUE)
            mV.addTextChangedListener(watcherV)
            mD.addTextChangedListener(watcherD)
            mN2.removeTextChangedListener(watcherN2)
            mV.isEnabled = true
            mD.isEnabled = true
            mN2.isEnabled = false
            true
        }

        // скрытие системной клавиатуры устройства, чтобы использовалась "наша" клавиатура
        if (currentFocus != null) {
            // The system soft keyboard is hidden only if some view already holds focus. Otherwise
            // there is no window token to pass.
            val inputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    override fun onPause() {
        // The custom keyboard is closed when the screen leaves the foreground. The five field
        // texts are then written back under their keys.
        super.onPause()
        // проверка: пользователь ушел с данного приложения, а "наша" клавиатура не закрыта?
        // - закрыть ее
        if (mCustomKeyboard.isCustomKeyboardVisible) mCustomKeyboard.hideCustomKeyboard()
        // для полей ввода начальным значением будет последнее используемое, сохраненное в настройках
        val editor = mSettings.edit()
        // A saved field may hold a computed value if it was the result at that moment. On the next
        // start it is restored as an ordinary input, since the mode resets to 1.
        editor.putString(APP_PREFERENCES_SZ, mSz.text.toString())
        editor.putString(APP_PREFERENCES_Z, mZ.text.toString())
        editor.putString(APP_PREFERENCES_N1, mN1.text.toString())
        editor.putString(APP_PREFERENCES_D, mD.text.toString())
        editor.putString(APP_PREFERENCES_N2, mN2.text.toString())
        // apply() writes in the background and does not report failure.
        editor.apply()
    }

    /**
     * Back first closes the custom keyboard if it is showing, and only a second press finishes the
     * activity.
     */
    public override fun onBackPressed() {
        // При нажатии на кнопку возврата при открытой "нашей" клавиатуре скрываем ее. Иначе закрываем экран.
        if (mCustomKeyboard.isCustomKeyboardVisible) {
            mCustomKeyboard.hideCustomKeyboard()
        } else {
            finish()
        }
    }

    // метод для расчета первой группы полей (S, Sz, Z, N1)
    private fun calculate1(
        mode: Int,
        s: String,
        sz: String,
        z: String,
        n: String,
        edR: EditText
    ) {
        // A text that does not parse as a number gives 0.0 instead of throwing. The caller's ""
        // for the result slot therefore becomes 0.
        val rS: Double = try {
            s.toDouble()
        } catch (e: Exception) {
            0.0
        }
        val rSz: Double = try {
            sz.toDouble()
        } catch (e: Exception) {
            0.0
        }
        // Z and N1 are parsed as Int, so text such as "2.5" fails and becomes 0. That then blanks
        // the results that divide by it.
        val rZ: Int = try {
            z.toInt()
        } catch (e: Exception) {
            0
        }
        val rN: Int = try {
            n.toInt()
        } catch (e: Exception) {
            0
        }
        // The mode picks the formula. Modes 2 to 4 divide, so they write "" instead of dividing by
        // a zero input, and any mode outside 1..4 also writes "".
        edR.setText(
            when (mode) {
                // Example: Sz 0.2, Z 2, N1 10000 gives 4.0, shown as "4.0".
                1 -> (decimalFormat_1.format(rSz * rZ * rN / 1e3)).replace(",", ".")
                // Example: S 4, Z 2, N1 10000 gives 4 / 2 / 10000 × 1000 = 0.2, shown as "0.20".
                2 -> (if (rZ != 0 && rN != 0) (decimalFormat_2.format(rS / rZ / rN * 1e3)).replace(",", ".") else "")
                // Example: S 4, Sz 0.2, N1 10000 gives about 2.0, which customRound makes 2.
                3 -> (if (rSz != 0.0 && rN != 0) (customRound(rS / rSz / rN * 1e3)).toString() else "")
                // Example: S 4, Sz 0.2, Z 2 gives about 10000.0, which becomes 10000.
                4 -> (if (rSz != 0.0 && rZ != 0) (customRound(rS / rSz / rZ * 1e3)).toString() else "")
                else -> ""
            }
        )
    }

    // метод для расчета второй группы полей (V, D, N2)
    private fun calculate2(mode: Int, v: String, d: String, n: String, edR: EditText) {
        // V is the only fractional input here. D and N are Ints, as Z and N1 are in calculate1.
        val rV: Double = try {
            v.toDouble()
        } catch (e: Exception) {
            0.0
        }
        // D and N stay 0 when their text is not an integer, because the empty catch blocks leave
        // the starting value.
        var rD = 0
        var rN = 0
        try {
            rD = d.toInt()
        } catch (_: Exception) {
        }
        try {
            rN = n.toInt()
        } catch (_: Exception) {
        }
        edR.setText(
            when (mode) {
                // Example: D 100, N2 10000 gives 100 × π × 10000 / 1000 ≈ 3141.59, shown as
                // "3141.6".
                1 -> (decimalFormat_1.format(rD * Math.PI * rN / 1e3)).replace(",", ".")
                // Example: V 3141.6, N2 10000 gives 3141.6 / 10000 / π × 1000 ≈ 100.0004, which
                // customRound makes 100.
                2 -> (if (rN != 0) (customRound(rV / rN / Math.PI * 1e3)).toString() else "")
                // Example: V 3141.6, D 100 gives about 10000.0, which becomes 10000. A zero D
                // writes "".
                3 -> (if (rD != 0) (customRound(rV / rD / Math.PI * 1e3)).toString() else "")
                else -> ""
            }
        )
    }

    // округление вниз, если дробная часть не больше 0.2, иначе вверх
    private fun customRound(num: Double): Int {
        // toInt() drops the fractional part by truncating toward zero.
        val i = num.toInt()
        // A fractional part up to 0.2 rounds down and anything above rounds up, so 12.15 gives 12
        // and 12.3 gives 13.
        return if (num - i <= 0.2) i else (num + 1).toInt()
    }

}
