-- Sample data shared by the example and the tests (run by Host.runScript after Host.start).
-- Ids stay below 1,000,000. HQ (100001) created every rule, plan and base data row.

-- Orgs: HQ sends, East and West receive; both are under HQ's control unit and may use what HQ created.
-- North is its own control unit and may use none of it.
INSERT INTO t_bos_org (fid, fnumber, fname, fctrlunit) VALUES
(100001, 'HQ', 'Head office', 0),
(100002, 'EAST', 'East sales', 100001),
(100003, 'WEST', 'West sales', 100001),
(100004, 'NORTH', 'North branch', 0);

-- The twelve monthly periods of 2026 (id = yyyymm), period type 100101.
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodyear, fperiodnumber, fperiodquarter, fbegindate, fenddate, fperiodtype, fisadjustperiod) VALUES
(202601, '202601', '2026-01', 2026, 1, 1, '2026-01-01 00:00:00', '2026-01-31 00:00:00', 100101, FALSE),
(202602, '202602', '2026-02', 2026, 2, 1, '2026-02-01 00:00:00', '2026-02-28 00:00:00', 100101, FALSE),
(202603, '202603', '2026-03', 2026, 3, 1, '2026-03-01 00:00:00', '2026-03-31 00:00:00', 100101, FALSE),
(202604, '202604', '2026-04', 2026, 4, 2, '2026-04-01 00:00:00', '2026-04-30 00:00:00', 100101, FALSE),
(202605, '202605', '2026-05', 2026, 5, 2, '2026-05-01 00:00:00', '2026-05-31 00:00:00', 100101, FALSE),
(202606, '202606', '2026-06', 2026, 6, 2, '2026-06-01 00:00:00', '2026-06-30 00:00:00', 100101, FALSE),
(202607, '202607', '2026-07', 2026, 7, 3, '2026-07-01 00:00:00', '2026-07-31 00:00:00', 100101, FALSE),
(202608, '202608', '2026-08', 2026, 8, 3, '2026-08-01 00:00:00', '2026-08-31 00:00:00', 100101, FALSE),
(202609, '202609', '2026-09', 2026, 9, 3, '2026-09-01 00:00:00', '2026-09-30 00:00:00', 100101, FALSE),
(202610, '202610', '2026-10', 2026, 10, 4, '2026-10-01 00:00:00', '2026-10-31 00:00:00', 100101, FALSE),
(202611, '202611', '2026-11', 2026, 11, 4, '2026-11-01 00:00:00', '2026-11-30 00:00:00', 100101, FALSE),
(202612, '202612', '2026-12', 2026, 12, 4, '2026-12-01 00:00:00', '2026-12-31 00:00:00', 100101, FALSE);

-- Entity types the dimensions take their values from.
INSERT INTO t_bos_entityobject (fid, fnumber) VALUES
(100201, 'bos_org'),
(100202, 'bd_period'),
(100203, 'bd_account'),
(100204, 'bd_customer');

-- Accounts: revenue (derived by mapping table), cost (by relationship), other income (custom split), shared expense (allocated).
INSERT INTO t_bd_account (fid, fnumber) VALUES
(100301, '6001'),
(100302, '6401'),
(100303, '6051'),
(100304, '6601');

-- Customers: C000 is the "unassigned" customer the source rows carry.
INSERT INTO t_bd_customer (fid, fnumber) VALUES
(100401, 'C001'),
(100402, 'C002'),
(100403, 'C000');

-- Analysis system.
INSERT INTO t_pa_analysissystem (fid, fenable) VALUES (100501, '1');

-- Dimensions (type 1 base data, 2 date); the period dimension names its period type.
INSERT INTO t_pa_dimension (fid, fnumber, fdimensiontype, fdimensionsource, fgroup) VALUES
(100601, 'org', '1', 100201, 0),
(100602, 'period', '1', 100202, 100101),
(100603, 'account', '1', 100203, 0),
(100604, 'customer', '1', 100204, 0),
(100605, 'bizdate', '2', 0, 0);

-- Measures: two ordinary ones and the year-to-date amount (calculated from amount by period year).
INSERT INTO t_pa_measure (fid, fnumber, fmeasuretype, fdimensionattrnb, fmeasure) VALUES
(100701, 'amount', '1', ' ', 0),
(100702, 'quantity', '1', ' ', 0),
(100703, 'amount_ytd', '2', 'period.periodyear', 100701);

-- Models: M01 by accounting period (period status checked), M02 by business date.
INSERT INTO t_pa_analysismodel (fid, fnumber, fname, fenable, fanalysissystem, ftablenumber, fcheckperiodstatus) VALUES
(100801, 'M01', 'Profit model', '1', 100501, 'pa_profitmodel', TRUE),
(100802, 'M02', 'Daily model', '1', 100501, 'pa_dailymodel', FALSE);
INSERT INTO t_pa_analysismodel_dimension_entry (fentryid, fid, fseq, fdimension, fnecessity_dim) VALUES
(100811, 100801, 1, 100601, '1'),
(100812, 100801, 2, 100602, '2'),
(100813, 100801, 3, 100603, '3'),
(100814, 100801, 4, 100604, ''),
(100815, 100802, 1, 100601, '1'),
(100816, 100802, 2, 100605, '2'),
(100817, 100802, 3, 100603, '3');
INSERT INTO t_pa_analysismodel_measure_entry (fentryid, fid, fseq, fmeasure) VALUES
(100821, 100801, 1, 100701),
(100822, 100801, 2, 100702),
(100823, 100801, 3, 100703),
(100824, 100802, 1, 100701);

-- M01 summary rows (collectstatus 1); dimhash ' ' is filled by the summary calculation.
INSERT INTO t_pa_profitmodel (fid, forg, fperiod, faccount, fcustomer, famount, fquantity, famount_ytd,
    fcollectstatus, fdatastatus, foperationstatus, fdel, fcreatetime, foffstatus, fsituationtype, fdimhash) VALUES
(110001, 100001, 202601, 100304, 100403, 1000, 0, 1000, 1, 0, 0, 0, '2026-01-31 18:00:00', 0, 0, ' '),
(110002, 100001, 202602, 100304, 100403, 1100, 0, 2100, 1, 0, 0, 0, '2026-02-28 18:00:00', 0, 0, ' '),
(110003, 100001, 202603, 100304, 100403, 1200, 0, 3300, 1, 0, 0, 0, '2026-03-31 18:00:00', 0, 0, ' '),
(110004, 100001, 202602, 100301, 100401, 4000, 40, 4000, 1, 0, 0, 0, '2026-02-28 18:00:00', 0, 0, ' '),
(110005, 100001, 202603, 100301, 100403, 5000, 50, 5000, 1, 0, 0, 0, '2026-03-31 18:00:00', 0, 0, ' '),
(110006, 100001, 202603, 100302, 100403, 2000, 0, 2000, 1, 0, 0, 0, '2026-03-31 18:00:00', 0, 0, ' '),
(110007, 100001, 202603, 100303, 100403, 800, 0, 800, 1, 0, 0, 0, '2026-03-31 18:00:00', 0, 0, ' '),
(110008, 100002, 202603, 100304, 100401, 100, 0, 100, 1, 0, 0, 0, '2026-03-31 18:00:00', 0, 0, ' ');

-- M01 detail rows (collectstatus 0), already summarised (operationstatus 1) into the summary row named by summaryid.
INSERT INTO t_pa_profitmodel_detail (fid, forg, fperiod, faccount, fcustomer, famount, fquantity, famount_ytd,
    fcollectstatus, fdatastatus, foperationstatus, fdel, fcreatetime, foffstatus, fsituationtype, fdimhash,
    fsummaryid, fsourceformid, fsourcebillid, fexeclogid, fsubexeclogid, fexecparentbillid, fcreatestamp) VALUES
(111001, 100001, 202601, 100304, 100403, 1000, 0, 0, 0, 0, 1, 0, '2026-01-31 18:00:00', 0, 0, ' ', 110001, ' ', 0, 0, 0, 0, 1769882400000),
(111002, 100001, 202602, 100304, 100403, 1100, 0, 0, 0, 0, 1, 0, '2026-02-28 18:00:00', 0, 0, ' ', 110002, ' ', 0, 0, 0, 0, 1772301600000),
(111003, 100001, 202603, 100304, 100403, 700, 0, 0, 0, 0, 1, 0, '2026-03-31 18:00:00', 0, 0, ' ', 110003, ' ', 0, 0, 0, 0, 1774980000000),
(111004, 100001, 202603, 100304, 100403, 500, 0, 0, 0, 0, 1, 0, '2026-03-31 18:00:00', 0, 0, ' ', 110003, ' ', 0, 0, 0, 0, 1774980000000),
(111005, 100001, 202602, 100301, 100401, 4000, 40, 0, 0, 0, 1, 0, '2026-02-28 18:00:00', 0, 0, ' ', 110004, ' ', 0, 0, 0, 0, 1772301600000),
(111006, 100001, 202603, 100301, 100403, 5000, 50, 0, 0, 0, 1, 0, '2026-03-31 18:00:00', 0, 0, ' ', 110005, ' ', 0, 0, 0, 0, 1774980000000),
(111007, 100001, 202603, 100302, 100403, 2000, 0, 0, 0, 0, 1, 0, '2026-03-31 18:00:00', 0, 0, ' ', 110006, ' ', 0, 0, 0, 0, 1774980000000),
(111008, 100001, 202603, 100303, 100403, 800, 0, 0, 0, 0, 1, 0, '2026-03-31 18:00:00', 0, 0, ' ', 110007, ' ', 0, 0, 0, 0, 1774980000000),
(111009, 100002, 202603, 100304, 100401, 100, 0, 0, 0, 0, 1, 0, '2026-03-31 18:00:00', 0, 0, ' ', 110008, ' ', 0, 0, 0, 0, 1774980000000);

-- M02 summary rows by business date (the April row lies outside a March date range).
INSERT INTO t_pa_dailymodel (fid, forg, fbizdate, faccount, famount,
    fcollectstatus, fdatastatus, foperationstatus, fdel, fcreatetime, foffstatus, fsituationtype, fdimhash) VALUES
(120001, 100001, '2026-03-10 00:00:00', 100304, 600, 1, 0, 0, 0, '2026-03-10 18:00:00', 0, 0, ' '),
(120002, 100001, '2026-03-25 00:00:00', 100304, 400, 1, 0, 0, 0, '2026-03-25 18:00:00', 0, 0, ' '),
(120003, 100001, '2026-04-02 00:00:00', 100304, 300, 1, 0, 0, 0, '2026-04-02 18:00:00', 0, 0, ' '),
(120004, 100002, '2026-03-10 00:00:00', 100304, 100, 1, 0, 0, 0, '2026-03-10 18:00:00', 0, 0, ' ');

-- M02 detail rows, already summarised.
INSERT INTO t_pa_dailymodel_detail (fid, forg, fbizdate, faccount, famount,
    fcollectstatus, fdatastatus, foperationstatus, fdel, fcreatetime, foffstatus, fsituationtype, fdimhash,
    fsummaryid, fsourceformid, fsourcebillid, fexeclogid, fsubexeclogid, fexecparentbillid, fcreatestamp) VALUES
(121001, 100001, '2026-03-10 00:00:00', 100304, 600, 0, 0, 1, 0, '2026-03-10 18:00:00', 0, 0, ' ', 120001, ' ', 0, 0, 0, 0, 1773165600000),
(121002, 100001, '2026-03-25 00:00:00', 100304, 400, 0, 0, 1, 0, '2026-03-25 18:00:00', 0, 0, ' ', 120002, ' ', 0, 0, 0, 0, 1774461600000),
(121003, 100001, '2026-04-02 00:00:00', 100304, 300, 0, 0, 1, 0, '2026-04-02 18:00:00', 0, 0, ' ', 120003, ' ', 0, 0, 0, 0, 1775152800000),
(121004, 100002, '2026-03-10 00:00:00', 100304, 100, 0, 0, 1, 0, '2026-03-10 18:00:00', 0, 0, ' ', 120004, ' ', 0, 0, 0, 0, 1773165600000);

-- Mapping table (derivation mode 1): org and account ids -> customer number; the lowest seq wins.
INSERT INTO t_bd_customermap (fid, fseq, forg, faccount, fcustomernumber) VALUES
(130001, 1, 100001, 100301, 'C001'),
(130002, 2, 100001, 100301, 'C002'),
(130003, 1, 100002, 100301, 'C002');

-- Mapping relationship (derivation mode 2): account id -> customer id; the lowest seq wins.
INSERT INTO t_bd_customerrel (fid, fseq, faccount, fcustomer) VALUES
(130101, 1, 100302, 100402),
(130102, 2, 100302, 100401);

-- Allocation rules (condition 1 IN, 2 NOT IN, 3 EQUAL; type 1 base data, ids in *dimid).
-- AR01: HQ shared expense of the unassigned customer -> East/West x every customer but C000 (4 receivers).
-- AR02: HQ revenue of C001 -> East/West. AR03 (M02): HQ shared expense -> East/West.
INSERT INTO t_pa_allocationrule (fid, fanalysismodel) VALUES (140001, 100801), (140002, 100801), (140003, 100802);
INSERT INTO t_pa_allocationrule_sharemeasure (fpkid, fid, fbasedataid) VALUES
(140011, 140001, 100701),
(140012, 140002, 100701),
(140013, 140002, 100702),
(140014, 140003, 100701);
INSERT INTO t_pa_allocationrule_sender_entry (fentryid, fid, fseq, fsenddimension, fsenddimtype, fcombosend, fsenddimid, fsenddimvalue, fsenddimensiontext_tag) VALUES
(140021, 140001, 1, 100601, '1', '1', '100001', 'HQ', 'Head office'),
(140022, 140001, 2, 100604, '1', '3', '100403', 'C000', 'Unassigned'),
(140023, 140002, 1, 100604, '1', '3', '100401', 'C001', 'Alpha Ltd'),
(140024, 140003, 1, 100601, '1', '1', '100001', 'HQ', 'Head office');
INSERT INTO t_pa_allocationrule_receiver_entry (fentryid, fid, fseq, freceivedimension, freceivedimtype, fcomboreceive, freceivedimid, freceivedimvalue, freceivedimensiontext_tag) VALUES
(140031, 140001, 1, 100601, '1', '1', '100002,100003', 'EAST,WEST', 'East sales,West sales'),
(140032, 140001, 2, 100604, '1', '2', '100403', 'C000', 'Unassigned'),
(140033, 140002, 1, 100601, '1', '1', '100002,100003', 'EAST,WEST', 'East sales,West sales'),
(140034, 140003, 1, 100601, '1', '1', '100002,100003', 'EAST,WEST', 'East sales,West sales');

-- Derivation rules: DR01 mapping table, DR02 mapping relationship (default customer C001), DR03 custom 60/40 split.
INSERT INTO t_pa_derivationrule (fid, fderivationmode, fmappingentity) VALUES
(150001, '1', 'bd_customermap'),
(150002, '2', 'bd_customerrel'),
(150003, '3', ' ');
INSERT INTO t_pa_derivationrule_source_entry (fentryid, fid, fseq, fsourcefield, fmapsourcefield) VALUES
(150011, 150001, 1, 'org', 'org'),
(150012, 150001, 2, 'account', 'account'),
(150013, 150002, 1, 'account', 'account');
INSERT INTO t_pa_derivationrule_target_entry (fentryid, fid, fseq, ftargetfield, fmaptargetfield, fdefaultvalue) VALUES
(150021, 150001, 1, 'customer', 'customernumber', ' '),
(150022, 150002, 1, 'customer', 'customer', '100401');
INSERT INTO t_pa_derivationrule_custom_entry (fentryid, fid, fseq, fentryindex, fcustomfield, fcustomvalue, fsharerate) VALUES
(150031, 150003, 1, 1, 'customer', '100401', 60),
(150032, 150003, 2, 2, 'customer', '100402', 40);

-- Business rules (audited, enabled, created by HQ) with their accounts and steps (A derivation, B allocation).
INSERT INTO t_pa_businessrule (fid, fnumber, fname, fstatus, fenable, fanalysissystem, fanalysismodel, fcreateorg) VALUES
(160001, 'BR01', 'Allocate shared expense', 'C', '1', 100501, 100801, 100001),
(160002, 'BR02', 'Derive and distribute revenue', 'C', '1', 100501, 100801, 100001),
(160003, 'BR03', 'Derive cost customer', 'C', '1', 100501, 100801, 100001),
(160004, 'BR04', 'Split other income', 'C', '1', 100501, 100801, 100001),
(160005, 'BR05', 'Allocate daily expense', 'C', '1', 100501, 100802, 100001);
INSERT INTO t_pa_businessrule_account_entry (fentryid, fid, fseq, faccount) VALUES
(160011, 160001, 1, 100304),
(160012, 160002, 1, 100301),
(160013, 160003, 1, 100302),
(160014, 160004, 1, 100303),
(160015, 160005, 1, 100304);
INSERT INTO t_pa_businessrule_step_entry (fentryid, fid, fseq, fstepname, fruletype, fderivationrule, fallocationrule, fissummary, fsendrate) VALUES
(160021, 160001, 1, 'Allocate expense', 'B', 0, 140001, TRUE, 100),
(160022, 160002, 1, 'Derive revenue customer', 'A', 150001, 0, TRUE, 100),
(160023, 160002, 2, 'Distribute half of C001 revenue', 'B', 0, 140002, TRUE, 50),
(160024, 160003, 1, 'Derive cost customer', 'A', 150002, 0, TRUE, 100),
(160025, 160004, 1, 'Split other income', 'A', 150003, 0, TRUE, 100),
(160026, 160005, 1, 'Allocate daily expense', 'B', 0, 140003, TRUE, 100);

-- Plan: the M01 rules in run order.
INSERT INTO t_pa_businessplan (fid, fnumber, fname, fenable, fanalysissystem, fanalysismodel, fcreateorg) VALUES
(170001, 'PL01', 'Month-end plan', '1', 100501, 100801, 100001);
INSERT INTO t_pa_businessplan_pa_businessplan_rule (fentryid, fid, fseq, frulenumber) VALUES
(170011, 170001, 1, 160002),
(170012, 170001, 2, 160003),
(170013, 170001, 3, 160004),
(170014, 170001, 4, 160001);

-- Adjust bills of HQ: 180001 pending (billstatus E, adjuststatus 1: applied before a March run),
-- 180002 not audited yet (B: asks to confirm), 180003 already applied (adjuststatus 2).
INSERT INTO t_pa_dataadjust (fid, fanalysissystem, fanalysismodel, fcreateorg, fperiodbasetype, fperiod, fbillstatus, fadjuststatus) VALUES
(180001, 100501, 100801, 100001, 'bd_period', 202603, 'E', '1'),
(180002, 100501, 100801, 100001, 'bd_period', 202603, 'B', '1'),
(180003, 100501, 100801, 100001, 'bd_period', 202601, 'E', '2');
INSERT INTO t_pa_dataadjust_adjust_entry (fentryid, fid, fseq, fsummaryid, fmeasure, famount) VALUES
(180011, 180001, 1, 110005, 100701, 200),
(180012, 180002, 1, 110005, 100701, 50),
(180013, 180003, 1, 110001, 100701, 100);

-- Period statuses of M01: March open for every org, January open for HQ, February closed for HQ.
INSERT INTO t_pa_periodstatus (fid, fanalysismodel, forg, fperiod, fisopen) VALUES
(190001, 100801, 100001, 202601, TRUE),
(190002, 100801, 100001, 202602, FALSE),
(190003, 100801, 100001, 202603, TRUE),
(190004, 100801, 100002, 202603, TRUE),
(190005, 100801, 100003, 202603, TRUE);

-- Data check reports of M01 (checkresult 3 = failed; the latest per org and period decides):
-- HQ March failed; HQ January failed first, then passed.
INSERT INTO t_faf_datacheckreport (fid, fbillno, fmodel, fcheckorg, fcheckperiod, fcreatetime, fcheckresult, frunmode) VALUES
(195001, 'DC-202603-HQ', 100801, 100001, 202603, '2026-03-31 20:00:00', '3', '1'),
(195002, 'DC-202601-HQ-1', 100801, 100001, 202601, '2026-01-30 20:00:00', '3', '1'),
(195003, 'DC-202601-HQ-2', 100801, 100001, 202601, '2026-01-31 20:00:00', '1', '1');
