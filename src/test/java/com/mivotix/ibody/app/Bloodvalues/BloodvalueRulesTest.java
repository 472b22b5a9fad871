/*
 * Checks the blood value unit rules. Values set through the mg/dl setters read back in both mmol/l
 * and mg/dl, and the display strings follow the blood unit and unit system settings. Celsius and
 * Fahrenheit convert both ways, and the CSV export lists only enabled fields, in the user's units.
 */
package com.mivotix.ibody.app.Bloodvalues;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mivotix.ibody.app.Constants;
import com.mivotix.ibody.app.Global;
import com.mivotix.ibody.app.StartApp;
import com.mivotix.ibody.app.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;

/** Blood value rules: mmol/l and mg/dl, Celsius and Fahrenheit, the CSV columns in the user's units. */
@RunWith(RobolectricTestRunner.class)
public class BloodvalueRulesTest {

    @Before
    public void start() {
        StartApp.start();
    }

    @Test
    public void labValuesConvertBetweenMmolAndMgdl() {
        OneBloodValue b = new OneBloodValue();
        b.setBloodsugarInMgdl(99);
        b.setCholesterolInMgdl(200);
        b.setHdlInMgdl(50);
        b.setLdlInMgdl(130);
        b.setTriglycerideInMgdl(150);
        b.setLactateInMgdl(18);
        // A tolerance of 0.005 fits the two-decimal expected values; for example, 99 mg/dl of
        // sugar reads 5.49 and 18 mg/dl of lactate reads 2.0.
        assertArrayEquals(new double[] {5.49, 5.17, 1.29, 3.36, 1.69, 2.0},
                new double[] {b.getBloodsugar(), b.getCholesterol(), b.getHdl(), b.getLdl(), b.getTriglyceride(), b.getLactate()}, 0.005);
        assertArrayEquals(new double[] {99, 200, 50, 130, 150, 18},
                new double[] {b.getBloodsugarInmgdl(), b.getCholesterolInmgdl(), b.getHdlInmgdl(), b.getLdlInmgl(), b.getTriglycerideInmgdl(), b.getLactateInmgl()}, 1e-9);
        // Before the switch to mg/dl, sugar shows in mmol/l rounded to one decimal, so 5.49
        // becomes 5.5.
        assertEquals("5.5 mmol/l", b.getBloodsugarConverted());
        Global.so.pBloodUnit = Constants.MGDL;
        assertEquals("99 mg/dl/200 mg/dl", b.getBloodsugarConverted() + "/" + b.getCholesterolConverted());

        b.setTemperature(37);
        // 37 × 9/5 + 32 = 98.6.
        assertEquals(98.6, b.getTemperatureInFahrenheit(), 1e-9);
        b.setTemperatureInFahrenheit(100.4);
        // The Fahrenheit setter changes the Celsius reading: (100.4 − 32) × 5/9 = 38.
        assertEquals(38, b.getTemperature(), 1e-9);
        assertEquals("38.0 °C", b.getTemperatureConverted());
        Global.so.pUnits = Constants.IMPERIAL;
        assertEquals("100.4 °F", b.getTemperatureConverted());
    }

    @Test
    public void csvHasTheEnabledColumnsInTheUsersUnits() {
        OneBloodValue b = new OneBloodValue();
        b.setMyid("0");
        b.setDate(Ui.at(2024, 3, 10, 8, 0));
        b.setSystol(125);
        b.setDiastol(82);
        b.setBloodsugar(5.5);
        b.setHdl(1.5);
        b.setTemperature(37);
        b.setComment("nüchtern");
        Global.ab.saveOneBloodvalue(b);
        Global.pDateFilterFrom = Ui.at(2024, 3, 10, 8, 0);
        Global.pDateFilterTo = Ui.at(2024, 3, 10, 8, 0);
        // Each line is id|name|flag. Puls has flag 0 and gets no column, and the expected header
        // keeps the list's order, with the blood pressure pair shown as Systolisch/Diastolisch.
        Global.so.pBloodentryfields = "14|Diastolisch|1\n34|Blutzucker|1\n18|HDL-Cholesterin|1\n16|Körpertemperatur|1\n15|Puls|0";
        Global.so.pBloodUnit = Constants.MGDL;
        Global.so.pUnits = Constants.IMPERIAL;
        // Values come back converted to two decimals: 5.5 mmol/l sugar as 99.11 mg/dl, 1.5 mmol/l
        // HDL as 58.01 mg/dl and 37 °C as 98.60 °F, with ';' after every field.
        assertArrayEquals(new String[] {"Datum;Systolisch/Diastolisch;Blutzucker in mg/dl;HDL-Cholesterin in mg/dl;Körpertemperatur in °F;Kommentar;",
                DateFormat.getDateInstance(DateFormat.SHORT).format(b.getDateAsDate()) + ";125/82;99.11;58.01;98.60;nüchtern;"},
                Global.ab.getDataAsCSV(RuntimeEnvironment.getApplication()).split("\n"));
    }
}
