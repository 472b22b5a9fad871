-- The database DataBaseHelper copies on first start (ibody.sqlite.bak), built with
--   rm -f ibody.sqlite.bak && sqlite3 ibody.sqlite.bak < ibody.sql
-- Only the tables and columns the app reads and writes, no measurements.

-- Weights (Z_ENT 4), blood values (2) and fitness entries (3) in one table.
-- Z_PK is assigned on insert; ZTIDATE holds seconds since 1970.
CREATE TABLE ZALL (
    Z_PK INTEGER PRIMARY KEY,
    Z_ENT INTEGER,
    ZUSERNUMBER INTEGER,
    ZTIDATE REAL,
    ZENTRYCOMMENT TEXT,
    -- weight: kg, percent of the weight, cm
    ZWEIGHTVALUE REAL,
    ZFAT REAL,
    ZWATER REAL,
    ZMUSCLES REAL,
    ZBONES REAL,
    ZARMINCM REAL,
    ZBREASTINCM REAL,
    ZHIPINCM REAL,
    ZLEGINCM REAL,
    ZWAISTINCM REAL,
    -- blood values
    ZSYSTOL REAL,
    ZDIASTOL REAL,
    ZPULSE REAL,
    ZSO2 REAL,
    ZTEMPERATURE REAL,
    ZBLOODSUGAR REAL,
    ZCHOLESTEROL REAL,
    ZHDL REAL,
    ZLDL REAL,
    ZTRIGLYCERIDE REAL,
    ZLACTATE REAL,
    -- fitness; ZSPORT_ID is the ZSPORT row's ZMYID
    ZSPORT_ID TEXT,
    ZSTEPS REAL,
    ZTIME REAL,
    ZCALORIES REAL,
    ZINTENSITY REAL,
    ZLENGTH REAL,
    ZMAXSPEED REAL,
    ZMAXHF REAL,
    ZAVGHF REAL,
    ZCEK REAL,
    ZWATT REAL,
    ZBIKECADENCE REAL,
    ZHFDATA TEXT,
    ZKMLDATA TEXT,
    ZOPT_KIND TEXT,
    ZOPT_SHOES TEXT,
    ZHEIGHTS REAL
);

-- Sports per user; the app adds its default sports on first use.
CREATE TABLE ZSPORT (
    ZMYID TEXT,
    ZUSERNUMBER INTEGER,
    ZIDNO INTEGER,
    ZSPORTENTRYNAME TEXT,
    ZSTRENTRYFIELDS TEXT,
    ZBIKECIRCUMSTANCEINCM REAL,
    ZCALORIESINCREASINGEVERY5KG REAL,
    ZCALORIESPERMINTO60KG REAL,
    ZENTERCALORIESMANUALLY INTEGER,
    ZGETLENGTHFROMBC INTEGER,
    ZGETLENGTHFROMFP INTEGER,
    ZGETSPEEDFROMBC INTEGER,
    ZGETSPEEDFROMFP INTEGER,
    ZMES_UNIT INTEGER,
    ZNHFFREQUENCY INTEGER,
    ZNHFLIMITWARNINGS INTEGER,
    ZNHFLOWERLIMIT INTEGER,
    ZNHFUPPERLIMIT INTEGER,
    ZOPT_KIND1 TEXT,
    ZOPT_KIND2 TEXT,
    ZOPT_KIND3 TEXT,
    ZOPT_KIND4 TEXT,
    ZOPT_KIND5 TEXT,
    ZOPT_SHOES1 TEXT,
    ZOPT_SHOES2 TEXT,
    ZOPT_SHOES3 TEXT,
    ZOPT_SHOES4 TEXT,
    ZOPT_SHOES5 TEXT,
    ZSTRIDECORRECTION REAL,
    ZTRACK_INTERVAL INTEGER,
    ZSHOWHOURS INTEGER,
    ZSHOWMINUTES INTEGER,
    ZSHOWSECONDS INTEGER
);

-- Settings of users 1 to 4. The defaults also serve a row the app inserts itself:
-- kg, metric, mmol/l, week from Monday, BMI after WHO, shares in percent.
-- The entry-field lists hold lines "<Constants.GRAPHICMODES ordinal>|<name>|<1 shown, 0 not>".
-- Height, birthday and goal weight stay unset (0) until the user gives them.
CREATE TABLE ZSETUP (
    ZMYID INTEGER PRIMARY KEY,
    ZUSERNAME TEXT,
    ZUSERAKTIV INTEGER DEFAULT 0,
    ZGENDER INTEGER DEFAULT 0,
    ZHEIGHT_IN_CM INTEGER,
    ZGOALWEIGHT_IN_KG REAL,
    ZTIBIRTHDAY REAL,
    ZWEIGHT_UNIT INTEGER DEFAULT 1,
    ZMES_UNIT INTEGER DEFAULT 0,
    ZMOL_UNIT INTEGER DEFAULT 0,
    ZBEGIN_WEEK INTEGER DEFAULT 1,
    ZBMIKIND INTEGER DEFAULT 0,
    ZWEIGHTENTRYFIELDS TEXT DEFAULT '3|Gewicht|1
1|BMI|1
4|Fettanteil|1
8|Taillenumfang|1
9|Hüftumfang|1
5|Wasseranteil|0
6|Muskelanteil|0
7|Knochenanteil|0
2|WHR|1
10|Oberarmumfang|0
11|Oberschenkelumfang|0
38|Brustumfang|0',
    ZBODYVALUESENTRYFIELD TEXT DEFAULT '13|Systolisch|1
14|Diastolisch|1
15|Puls|1
34|Blutzucker|1
17|Gesamtcholesterin|1
20|Triglyceride|1
19|LDL-Cholesterin|1
16|Körpertemperatur|0
18|HDL-Cholesterin|0
33|Laktat|1',
    ZFATENTRY INTEGER DEFAULT 0,
    ZWATERENTRY INTEGER DEFAULT 0,
    ZBONESENTRY INTEGER DEFAULT 0,
    ZMUSCLEENTRY INTEGER DEFAULT 0,
    ZNBLUETOOTHBELTIGNORE INTEGER DEFAULT 0,
    ZSPORT_ID TEXT,
    ZWI_USER TEXT,
    ZWI_PASSWORD TEXT,
    ZWI_MAIL TEXT
);

-- User 1 is the main user; 2 to 4 exist but are not active.
INSERT INTO ZSETUP (ZMYID, ZUSERAKTIV) VALUES (1, 1), (2, 0), (3, 0), (4, 0);
