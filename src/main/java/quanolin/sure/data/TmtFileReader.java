/*
 * Parses a binary template format, plus separate common, options and quota-stats files, into the
 * app's data objects. readTmtFile drives a template read. It stores the target TmtData in a static
 * field and resets the version state. It then calls readHeader, calls each section reader in a
 * fixed order and checks a trailing marker. Each section reader reads records until a -1
 * terminator and writes them into the shared tmtData, checking templateVersion to decide which
 * fields the stream holds. The other three file readers open their own streams, check a signature
 * and version, and push the values into app settings, reasons or quota plans.
 */
package quanolin.sure.data;

import quanolin.sure.app.Sure;
import quanolin.sure.utils.ByteDataFormatHelper;
import quanolin.sure.utils.FileLogger;
import quanolin.sure.utils.PreferencesManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class TmtFileReader {
	
	/**
	 * Target of every section reader; readTmtFile assigns it before any reading starts. Because it
	 * is static, only one template can be read at a time.
	 */
	static TmtData tmtData;
	/**
	 * Set to 1 once readHeader has consumed all header fields, even before the signature and
	 * version checks. readTmtFile uses it on EOF to tell a truncated header from a truncated body.
	 */
	static int headerRead;
	/**
	 * Header version of the template being read. It is assigned only after the header passes its
	 * checks, and readRuleElement, readNavRuleAction, readPhoneGroups, readQuestions and
	 * readQuotaPlans test it to decide which fields to read.
	 */
	static int templateVersion;
	
	/**
	 * Must run at the start of each template read, so that version gates from a previous file do
	 * not apply to the next one.
	 */
	static private void resetCounters() {
		headerRead = 0;
		templateVersion = 0;
	}
	
	/**
	 * Reads the header fields in stream order, with version-gated fields defaulting to empty, zero
	 * or null, then validates them. It returns 0 on success, -4 if the codepage is rejected, -2 on
	 * a truncated or unreadable header or an out-of-range version, -3 on a bad signature, and -1
	 * only for version 19.
	 */
	public static int readHeader(ByteDataFormatHelper dataFormatHelper) {
		
		byte b0, b1;
		short version;
		String templateName, commentary, title1, title2, author, description, lang[];
		byte projectSchemeId[];
		int dataencoding, selectqty;
		short version2, seldots;
		try {
			b0 = dataFormatHelper.readByte();
			b1 = dataFormatHelper.readByte();
			version = dataFormatHelper.readShort();
			if (version >= 15) {
				// The encoding is masked to an unsigned value before setCodepage. All later
				// strings in the header and the rest of the template are decoded with that
				// codepage, so it must be set before the template name is read.
				dataencoding = dataFormatHelper.readShort() & 0xFFFF;
			} else {
				dataencoding = 0;
			}
			if (!dataFormatHelper.setCodepage(dataencoding)) {return -4;}
			templateName = dataFormatHelper.readString();
			if (version >= 16) commentary = dataFormatHelper.readString(); else commentary = "";
			// The selection quantity widens from an unsigned short to an int from version 12 on.
			// For example, a version-10 value of 0xFFFF becomes 65535 rather than -1.
			if (version >= 5) {
				if (version >= 12)
					selectqty = dataFormatHelper.readInt();
				else
					selectqty = dataFormatHelper.readShort() & 0xFFFF;
			} else
				selectqty = 0;
			if (version >= 13) {
				version2 = dataFormatHelper.readShort();
			} else if (version >= 6) {
				// Before version 13 this field is a single unsigned byte widened to short. For
				// example, 0xC8 gives 200.
				version2 = (short) (dataFormatHelper.readByte() & 0xFF);
			} else {
				version2 = 0;
			}
			if (version >= 7) {
				seldots = dataFormatHelper.readShort();
			} else
				seldots = 0;
			if (version >= 13) {
				projectSchemeId = new byte[16];
				for (int i=0; i<projectSchemeId.length; i++)
					projectSchemeId[i] = dataFormatHelper.readByte();
			} else {
				projectSchemeId = null;
			}
			if (version >= 14) {
				// skipped field
				dataFormatHelper.readString();
			}
			if (version >= 16) {
				title1 = dataFormatHelper.readString();
				title2 = dataFormatHelper.readString();
			} else {
				title1 = "";
				title2 = "";
			}
			if (version >= 18) {
				author = dataFormatHelper.readString();
				description = dataFormatHelper.readString();
			} else {
				author = "";
				description = "";
			}
			if (version >= 8) {
				// The language count is read as a signed byte. Its value sets the number of text
				// entries read for every question text, comment and alternative in readQuestions.
				int cnt = dataFormatHelper.readByte();
				lang = new String[cnt];
				for (int i=0; i<lang.length; i++)
					lang[i] = dataFormatHelper.readString();
			} else 
				lang = null;
			// Everything is read before the checks below run, so a wrong signature or version is
			// only reported after the whole version-dependent layout has been consumed.
			headerRead = 1;
		} catch (EOFException e) {
			FileLogger.logErrorWithError("TMT", "header is not finished", e);
			return -2;
		} catch (IOException e) {
			FileLogger.logErrorWithError ("TMT", "header is not finished: IOException", e);
			return -2;
		}
		// The first byte must be 'D' or 'E' and the second the fixed marker byte. The log prints
		// the second byte first.
		if ((b0 != 'D' && b0 != 'E') || b1 != (byte)0x89) {
			FileLogger.logError("TMT", String.format("wrong sign of header: %x%x\n", b1, b0));
			return -3;
		}
		// Supported versions are 1 to 18. Version 19 returns -1, which readTmtFile maps to state
		// 1. A version of 0, a negative version or a version of 20 or more returns -2, which maps
		// to state 2.
		if (version < 1 || version > 18) {
			FileLogger.logError("TMT", String.format("wrong version of file: %x\n", (int) version));
			if (version >0 && version < 20)
				return -1;
			else
				return -2;
		}
		templateVersion = version;
		FileLogger.logInfo("TMT", String.format("Template name: '%s'\n", templateName));
		// The header and language list are stored only after all checks pass, so a rejected file
		// leaves tmtData's previous header untouched.
		TmtData.Header header = new TmtData.Header(version, selectqty, version2, seldots, templateName,
				commentary, title1, title2, author, description, projectSchemeId);
		tmtData.setHeader(header);
		tmtData.setLangList(lang);
		return 0;
	}

	/**
	 * Reads attachment entries as pairs of a code and an extension string until a -1 code. Each
	 * entry is added to tmtData, and any image question (type 12) whose signature index equals the
	 * entry's position in the stream is repointed to the index addAttachment returned. For
	 * example, if the entry at position 0 is stored at index 3, an image question holding 0 now
	 * holds 3. It must therefore run after readQuestions.
	 */
	public static short readQuestionCodes(ByteDataFormatHelper dataFormatHelper) throws IOException {
		tmtData.clearAttachments();
		short code  = dataFormatHelper.readShort();
		int pos = 0;
		while (code != -1) {
			String ext = dataFormatHelper.readString();
			int idx = tmtData.addAttachment(ext, code);
			for (Question question : tmtData.getQuestions()) {
				// image questions
				if (question.getType() == 12) {
					if (question.getSignatureAttachIndex() == pos) {
						question.setSignatureAttachIndex(idx);
					}
				}
			}
			code = dataFormatHelper.readShort();
			pos++;
		}
		return code;
	}
	
	/**
	 * Reads triples of question code, alternative order and a function word until a -1 code. Only
	 * bit 0 of the function word is kept, as a flag. The method always returns -1.
	 */
	public static short readLinks(ByteDataFormatHelper dataFormatHelper) throws IOException {
		tmtData.clearAudioIntervals();
		
		while (true) {
			short audioqcode  = dataFormatHelper.readShort();
			if (audioqcode == -1)	break;
			short alternativeorder = dataFormatHelper.readShort();
			short usefunc = dataFormatHelper.readShort();
			tmtData.addAudioInterval (audioqcode, alternativeorder, (usefunc & 0x1) != 0);
		}
		return -1;
	}
	
	/**
	 * Reads one auto-rule action as a type byte, four shorts and a string, in that order.
	 */
	public static AutoRule.AutoRuleAction readAutoRuleAction(ByteDataFormatHelper dataFormatHelper, int idx) throws IOException {
		AutoRule.AutoRuleAction autoRuleAction;
		byte type;
		short qcode;
		short col;
		short qorder;
		short qordertype;
		String alter;

		type = dataFormatHelper.readByte();
		qcode = dataFormatHelper.readShort();
		col = dataFormatHelper.readShort();
		qorder = dataFormatHelper.readShort();
		qordertype = dataFormatHelper.readShort();
		alter = dataFormatHelper.readString();
		autoRuleAction = 
			new AutoRule.AutoRuleAction(type, qcode, col, qorder, qordertype, alter);
		return autoRuleAction;
	}
	
	/**
	 * Each auto rule is stored as an element count, that many rule elements with question codes
	 * read from the stream, then an action count and that many actions. The next leading count of
	 * -1 ends the list, so a count of 0 is a rule with no elements rather than the end.
	 */
	public static short readAutoRules(ByteDataFormatHelper dataFormatHelper) throws IOException {
		short code;
		code = dataFormatHelper.readShort();
		tmtData.clearAutoRules();
		while (code != -1) {
			AutoRule autoRule = new AutoRule();
			Rule rule = autoRule.createRule(code);
			for (int i=0; i<code; i++) {
				Rule.RuleElement re = readRuleElement(dataFormatHelper, i, -1);
				rule.addElement(re);
			}
			code = dataFormatHelper.readShort();
			ArrayList<AutoRule.AutoRuleAction> arags = autoRule.initActionList (code);
			for (int i=0; i<code; i++) {
				AutoRule.AutoRuleAction arag = readAutoRuleAction(dataFormatHelper, i);
				arags.add(arag);
			}
			tmtData.addAutoRule(autoRule);
			code = dataFormatHelper.readShort();
		}
		return code;
	}
	
	/**
	 * Reads the common file into the app settings and the given reason list. It returns -1 for a
	 * bad signature or version. It returns 0 when the reasons end at end of stream, and -2 when
	 * the file is missing or another I/O error occurs.
	 */
	public static int readCommonFile(String filename, CommonData commonData) {
		DataInputStream dataInputStream = null;
		boolean ret = true;
		short code, cnt;
		
		ArrayList<Reason> reasons = commonData.getReasonList();
		FileLogger.logDebug("TMT", "Reading common file: " + filename);
		try {
			dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
			ByteDataFormatHelper dataFormatHelper = new ByteDataFormatHelper (dataInputStream);
			short sign = dataFormatHelper.readShort();
			short version = dataFormatHelper.readShort();
			// The signature is compared as a signed short, so the constant is negative.
			if (sign != -30384) {
				FileLogger.logError("TMT", String.format("wrong common file sign:0x%x\n", (int) sign));
				return -1;
			}
			if (version < 2 || version > 4) {
				FileLogger.logError("TMT", String.format("wrong common file version: %x\n", (int) version));
				return -1;
			}
			// Only version 4 switches string decoding to codepage 65001. Versions 2 and 3 keep the
			// helper's default.
			if (version >= 4) {
				dataFormatHelper.setCodepage(65001);
			}
			// Always true once the version check above has passed. The three list strings are
			// applied to the app settings before any reason is read.
			if (version >= 2) {
				String teleWhiteList = dataFormatHelper.readString();
				Sure.getAppSettings().setTeleWhiteList(teleWhiteList);
				String teleMaskList = dataFormatHelper.readString();
				Sure.getAppSettings().setTeleMaskList(teleMaskList);
				String checkfordoublesRegex = dataFormatHelper.readString();
				Sure.getAppSettings().setDoublesCheckRegex(checkfordoublesRegex);
			}
			// The list is cleared only after the header strings have been read, so a file that
			// fails earlier leaves the old reasons in place.
			reasons.clear();
			// There is no count or terminator for reasons; the loop ends only when a read throws.
			// EOF counts as success, so a record cut off partway is dropped and the reasons
			// already added are kept, with 0 returned.
			while (true) {
				code = dataFormatHelper.readShort();
				byte type = dataFormatHelper.readByte();
				String reason = dataFormatHelper.readString();
				if (version >= 3)
					cnt = dataFormatHelper.readShort();
				else
					cnt = 0;
				Reason reasonObj = new Reason (code, type, reason, cnt);
				reasons.add(reasonObj);
			}
		} catch (FileNotFoundException e) {
			ret = false;
		} catch (EOFException e) {
			
		} catch (IOException e) {
			ret = false;
		} finally {
			if (dataInputStream!= null)
				try {
					dataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return ret ? 0 : -2;
	}
	
	/**
	 * Reads one rule element. When qcode is -1, both question codes come from the stream.
	 * Otherwise the caller's qcode becomes the first code, no second code is read, and the second
	 * is -1. This lets matrix rules omit codes that are implied by their question. The parameter i
	 * is not used in the read.
	 */
	public static Rule.RuleElement readRuleElement(ByteDataFormatHelper dataFormatHelper, int i, int qcode) throws IOException {
		short qcode1, qcode2, qorderCode1, qorderCode2, cnt;
		byte op;
		float value;
		
		Rule.RuleElement re = new Rule.RuleElement();
		if (qcode == -1)
			qcode1 = dataFormatHelper.readShort();
		else
			qcode1 = (short)qcode;
		if (templateVersion >= 6) {
			qorderCode1 = dataFormatHelper.readShort();
			// Negative row orders other than -1 and -2 are reset to 0. For example, -5 becomes 0
			// while -2 is kept.
			if (qorderCode1 < 0) {
				if (qorderCode1 != -1  && qorderCode1 != -2) qorderCode1 = 0;
			}
		} else
			qorderCode1 = 0;
		// The column code exists only from version 12 on and is normalized like the row order
		// above.
		if (templateVersion >= 12)	{
			qorderCode2 = dataFormatHelper.readShort();
			if (qorderCode2 < 0) {
				if (qorderCode2 != -1 && qorderCode2 != -2)	qorderCode2 = 0;
			}
		} else
			qorderCode2 = 0;
		if (qcode == -1)
			qcode2 = dataFormatHelper.readShort();
		else
			qcode2 = -1;
		op = dataFormatHelper.readByte();
		// The value is stored as the raw bits of a 32-bit float. For example, the int 0x3F800000
		// becomes 1.0f.
		value = Float.intBitsToFloat(dataFormatHelper.readInt());
		cnt = dataFormatHelper.readShort();
		// with a code given by the caller, operators 7, 8 and 9 get no question code
		re.setIndexItem1(qcode != -1 && (op == 7 || op == 8 || op == 9) ? 
				(short) -1 : qcode1);
		re.setRowOrd(qorderCode1);
		re.setColCode(qorderCode2);
		re.setIndexItem2(qcode2);
		re.setOperator(op);
		re.setValue(value);
		re.setValueQty(cnt);
		// Exactly cnt extra short values follow the fixed fields; the count is also passed to
		// setValueQty before they are added.
		for (int j = 0; j<cnt; j++) {
			re.addValue(dataFormatHelper.readShort());
		}
		return re;
	}
	
	/**
	 * Consumes a list of named rule groups without storing them: a code (-1 ends the list), a name
	 * string, an element count and that many elements. The method always returns -1.
	 */
	public static short skipRuleElements(ByteDataFormatHelper dataFormatHelper) throws IOException {
		short code;
		code = dataFormatHelper.readShort();
		while (code != -1) {
			dataFormatHelper.readString();
			code = dataFormatHelper.readShort();
			for (int i=0; i<code; i++) {
				readRuleElement(dataFormatHelper, i, -1);
			}
			code = dataFormatHelper.readShort();
		}
		return code;
	}
	
	/**
	 * Reads one matrix action as an action byte, a column, a counted list of row shorts and a page
	 * group short.
	 */
	public static MatrixNavRule.MatrixNavRuleAction readMatrixNavRuleAction(ByteDataFormatHelper dataFormatHelper, int idx) throws IOException {
		byte action;
		short col;
		short[] rows;
		short cnt, pgroup;
		
		action = dataFormatHelper.readByte();
		col = dataFormatHelper.readShort();
		cnt = dataFormatHelper.readShort();
		rows = new short[cnt];
		for (int i=0; i<cnt; i++)
		{
			rows[i] = dataFormatHelper.readShort();
		}
		pgroup = dataFormatHelper.readShort();
		MatrixNavRule.MatrixNavRuleAction arag = 
			new MatrixNavRule.MatrixNavRuleAction(action, col, rows, pgroup);
		return arag;
	}
	
	/**
	 * The same layout as readAutoRules, but the elements receive qcode, so each element's first
	 * question code comes from the caller rather than the stream. The rules are attached to the
	 * given matrix instead of tmtData.
	 */
	public static short readMatrixNavRules(ByteDataFormatHelper dataFormatHelper, Question.Matrix matrix, int qcode) throws IOException {
		short code;
		code = dataFormatHelper.readShort();
		while (code != -1) {
			MatrixNavRule matrixNavRule = new MatrixNavRule();
			Rule rule = matrixNavRule.createRule(code);
			for (int i=0; i<code; i++) {
				Rule.RuleElement re = readRuleElement(dataFormatHelper, i, qcode);
				rule.addElement(re);
			}
			code = dataFormatHelper.readShort();
			ArrayList<MatrixNavRule.MatrixNavRuleAction> arags = matrixNavRule.initActionList (code);
			for (int i=0; i<code; i++) {
				MatrixNavRule.MatrixNavRuleAction arag = readMatrixNavRuleAction(dataFormatHelper, i);
				arags.add(arag);
			}
			matrix.addNavRule(matrixNavRule);
			code = dataFormatHelper.readShort();
		}
		return code;
	}

	/**
	 * The question code field exists only from version 12 on and is 0 before that. The rows array
	 * stays null when the count is zero or negative rather than being an empty array.
	 */
	public static NavRule.NavRuleAction readNavRuleAction(ByteDataFormatHelper dataFormatHelper, int idx) throws IOException {
		NavRule.NavRuleAction navRuleAction;
		byte action;
		short col;
		short page;
		short qcode;
		short cnt;
		short[] rows;
		
		action = dataFormatHelper.readByte();
		col = dataFormatHelper.readShort();
		page = dataFormatHelper.readShort();
		if (templateVersion >= 12)
			qcode = dataFormatHelper.readShort();
		else qcode = 0;
		cnt = dataFormatHelper.readShort();
		rows = null;
		if (cnt > 0) {
			rows = new short[cnt];
			for (int i=0; i<cnt; i++) {
				rows[i] = dataFormatHelper.readShort();
			}
		}
		navRuleAction = 
			new NavRule.NavRuleAction(action, col, page, qcode, rows);
		return navRuleAction;
	}
	
	/**
	 * The same element-and-action layout as readAutoRules. The actions are read with
	 * readNavRuleAction, and the rules are added to tmtData's navigation rules after the list is
	 * cleared.
	 */
	public static short readNavRules(ByteDataFormatHelper dataFormatHelper) throws IOException {
		short code;
		code = dataFormatHelper.readShort();
		tmtData.clearNavRules();
		while (code != -1) {
			NavRule navRule = new NavRule();
			Rule rule = navRule.createRule(code);
			for (int i=0; i<code; i++) {
				Rule.RuleElement re = readRuleElement(dataFormatHelper, i, -1);
				rule.addElement(re);
			}
			code = dataFormatHelper.readShort();
			ArrayList<NavRule.NavRuleAction> arags = navRule.initActionList (code);
			for (int i=0; i<code; i++) {
				NavRule.NavRuleAction arag = readNavRuleAction(dataFormatHelper, i);
				arags.add(arag);
			}
			tmtData.addNavRule(navRule);
			code = dataFormatHelper.readShort();
		}
		return code;
	}

	/**
	 * Reads the options file into SyncSettings and applies them. It returns -1 for a bad signature
	 * or version and -2 for a missing file or an I/O error. On EOF it returns 0 but applies
	 * nothing, because the exception skips applySyncSettings.
	 */
	public static int readOptionsFile(File file) {
		boolean ret = true;
		DataInputStream dataInputStream = null;
		
		try {
			// The modification time is taken before the file is opened and passed with the
			// settings to applySyncSettings.
			long lastModified = file.lastModified();
			dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			ByteDataFormatHelper dataFormatHelper= new ByteDataFormatHelper (dataInputStream);
			short sign = dataFormatHelper.readShort();
			byte version = dataFormatHelper.readByte();
			if (sign != -30381) {
				FileLogger.logError("TMT", String.format("Wrong options file sign:0x%x\n", sign));
				return - 1;
			}
			if (version < 1 || version > 2) {
				FileLogger.logError("TMT", String.format("Wrong options file version: %x\n", version));
				return - 1;
			}
			// skipped field
			dataFormatHelper.readString();
			PreferencesManager.SyncSettings settings = new PreferencesManager.SyncSettings();
			settings.password = dataFormatHelper.readString();
			// Each setting is a single byte except the two tracker values read as shorts. The
			// order must match the file exactly, since nothing marks the fields.
			settings.fillinMode = dataFormatHelper.readByte();
			settings.researchMode = dataFormatHelper.readByte();
			settings.trafficSaving = dataFormatHelper.readByte();
			settings.templateSorting = dataFormatHelper.readByte();
			settings.autoExport = dataFormatHelper.readByte();
			settings.standardFont = dataFormatHelper.readByte();
			settings.tracker = dataFormatHelper.readByte();
			settings.trackerInternal = dataFormatHelper.readShort();
			settings.trackerAccuracy = dataFormatHelper.readShort();
			settings.trackerGpsTimeout = dataFormatHelper.readByte();
			settings.trackerWifi = dataFormatHelper.readByte();
			// In version 1 files, autoNext and kioskTimeout keep the defaults of SyncSettings.
			if (version >= 2) {
				settings.autoNext = dataFormatHelper.readByte();
				settings.kioskTimeout = dataFormatHelper.readByte();
			}
			Sure.getAppSettings().applySyncSettings(lastModified, settings);
		} catch (FileNotFoundException e) {
			ret = false;
		} catch (EOFException e) {
			ret = true;
			FileLogger.logErrorWithError("TMT", "Reading options file", e);
		} catch (IOException e) {
			ret = false;
			FileLogger.logErrorWithError("TMT", "Reading options file", e);
		} finally {
			if (dataInputStream!= null)
				try {
					dataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return ret ? 0 : -2;
	}
	
	/**
	 * Reads phone entries and always ends with the -1 group code. From version 18 on, each group
	 * is a code, a name (except for group 1), a count and that many name and number pairs. Group
	 * 1's pairs go to the stop list. Older files hold one flat list under the set named "@", where
	 * each entry's leading short is its group code.
	 */
	public static short readPhoneGroups(ByteDataFormatHelper dataFormatHelper) throws IOException {
		short cnt, groupcode;
		String name, tel;
		LinkedHashSet<Phone> phones = null;
		tmtData.clearPhones();
		String groupname = "";
		groupcode = dataFormatHelper.readShort();
		while (groupcode != -1) {
			// The version test sits inside the loop, but the older branch reads the whole list
			// itself and then breaks, so the loop body runs only once for it.
			if (templateVersion >= 18) {
				// group code 1 holds phones without a group
				if (groupcode != 1)
					groupname = dataFormatHelper.readString();
				cnt = dataFormatHelper.readShort();
				// Entries of other groups are added to the set named by the most recent group
				// name. Group 1 reads no name, so the name from the previous group stays in
				// groupname but is not used for its entries.
				if (groupcode != 1)
					phones = tmtData.getPhoneSet (groupname);
				for (int i=0; i<cnt; i++) {
					name = dataFormatHelper.readString();
					tel = dataFormatHelper.readString();
					if (groupcode != 1)
						tmtData.addPhoneEntry (tel, name, phones, groupcode);
					else
						tmtData.addStopPhone (tel, name);
				}	
				groupcode = dataFormatHelper.readShort();
			} else {
				phones = tmtData.getPhoneSet("@");
				while (groupcode != -1) {
					name = dataFormatHelper.readString();
					tel = dataFormatHelper.readString();
					tmtData.addPhoneEntry (tel, name, phones, groupcode);
					groupcode = dataFormatHelper.readShort();
				}
				break;
			}
		}
		return groupcode;
	}
	
	/**
	 * Reads question records and adds each to tmtData until it meets a null first-language text,
	 * then returns -1. A record is the question texts, a type byte, comments, a code table name
	 * from version 18 on, a type-specific body, a flags string and, from version 4 on, jump codes.
	 * Since readTmtFile loops while this returns other than -1, a single call reads all the
	 * questions.
	 */
	public static short readQuestions(ByteDataFormatHelper dataFormatHelper) throws IOException {
		byte qtype;
		String groups;
		Question question;
		Question.RangeOne rangeOne;
		Question.RangeTwo rangeTwo;
		// The lang buffer is refilled for every text block of every question, alternative, row and
		// column, always with one entry per header language.
		String lang[] = new String[tmtData.getLangList().length];
		String[] multAlter  = new String [lang.length];

		// kept from one entry to the next; only stored from version 14 on
		short auxCode = 0;
		try {
			while (true) {
				question = new Question();
				for (int i=0; i<lang.length; i++) {
					// Only the first language's read is passed true. A null in any slot ends the
					// question list before the type byte is read.
					lang[i] = dataFormatHelper.readNullableString(i == 0);
					if (lang[i] == null) {
						return -1;
					}
				}
				question.setQuestionText(lang);
				qtype = dataFormatHelper.readByte();
				// Type 8 is read the same way as type 7 and stored as 7.
				if (qtype == 8)
					qtype = 7;
				question.setType(qtype);
				for (int i=0; i<lang.length; i++) {
					lang[i] = dataFormatHelper.readString();
				}
				question.setComment(lang);
				if (templateVersion >= 18) {
					String grStr = dataFormatHelper.readString();
					question.setCodeTableName(grStr);
				}
				// Types 1, 5 and 7 have an alternative list. Type 2 is free text, 12 has an
				// attachment reference, 14 and 15 have ranges, and 16 has no body. Types 9, 10, 11
				// and 13 are matrices. Other types below 20 carry range lists, and types of 20 or
				// more carry an expression string.
				switch (qtype) {
				case 1:
				case 5:
				case 7: {
					short cnt2 = dataFormatHelper.readShort();
					question.setQty(cnt2);
					short min = -1, max = -1;
					if (templateVersion >= 5 && qtype == 5) {
						min = dataFormatHelper.readShort();
						max = dataFormatHelper.readShort();
					}
					question.setAltRangeShort(min, max);
					byte endBoundary;
					// From version 5, types 1 and 5 carry a flag byte that is stored as question
					// flags and kept locally. Its bit 2 later selects AlternativeHideOrd for every
					// alternative of this question.
					if (templateVersion >= 5 && (qtype == 5 || qtype == 1)) {
						endBoundary = dataFormatHelper.readByte();
						question.setQuestionFlags(endBoundary);
					} else
						endBoundary = 0;
					
					for (short i=0; i<cnt2; i++) {
						short altcode = dataFormatHelper.readShort();
						short altorder;
						if (templateVersion >= 5)
							altorder = dataFormatHelper.readShort();
						else
							altorder = altcode;
						
						byte equaltoOther;
						if (templateVersion < 15)
							equaltoOther = dataFormatHelper.readByte();
						else
							equaltoOther = 0;
						
						short flag;
						if (templateVersion >= 17) {
							flag = dataFormatHelper.readShort();
						} else 
							if (templateVersion >= 5)
								flag = dataFormatHelper.readByte();
							else
								flag = 0;
						// For type 1 in files older than version 15, a positive per-alternative
						// byte sets bit 8 in the alternative's flag. For example, a flag of 1 with
						// the byte set to 2 becomes 9.
						if (templateVersion < 15)
							if (qtype == 1 && equaltoOther > 0)
								flag |= 8;
						short jumpStr = dataFormatHelper.readShort();
						if (templateVersion >= 14)
							auxCode = dataFormatHelper.readShort();
						for (int j=0; j<lang.length; j++) {
							lang[j] = dataFormatHelper.readString();
						}
						if ((endBoundary & 2) != 0)
							question.addAlternative (new Question.AlternativeHideOrd (altcode, altorder, flag, jumpStr,
									auxCode, lang));
						else
							question.addAlternative (new Question.Alternative(altcode, altorder, flag, jumpStr,
									auxCode, lang));
					}
					// Files older than version 17 have their alternatives sorted after reading;
					// newer files keep stream order.
					if (templateVersion < 17)
						question.sortAlternatives();
					break;
				}
				case 2:
					if (templateVersion >= 7) {
						for (int i=0; i<lang.length; i++) {
							lang[i] = dataFormatHelper.readString();
						}
						question.setDefaultText(lang);
						
						short min, max;
						if (templateVersion >= 12) {
							min = dataFormatHelper.readShort();
							max = dataFormatHelper.readShort();
						} else {
							min = -1;
							max = -1;
						}
						question.setAltRangeShort(min, max);
						
						// The flag byte is read only in version 18 files, and only its bit 0 is
						// checked. When set, the question flags become 2.
						if (templateVersion >= 18 && (1 & dataFormatHelper.readByte()) != 0) {
							question.setQuestionFlags ((byte) 2);
						}
					}
					break;
				case 12:
					if (templateVersion >= 11) {
						short code = dataFormatHelper.readShort();
						// Negative codes other than -1 are read but not stored. A stored code is a
						// stream position that readQuestionCodes later remaps to an attachment
						// index.
						if (code >= 0 || code == -1)
							question.setSignatureAttachIndex (code);
					}
					break;
				case 15:
					// The two reads are evaluated left to right, so the first int in the stream
					// becomes the first argument.
					question.setAltRange(dataFormatHelper.readInt(),dataFormatHelper.readInt());
					break;
				case 14:
					if (templateVersion >= 16) {
						short min = dataFormatHelper.readShort();
						// The single short is used as both ends of the range.
						question.setAltRange(min, min);
					}
					break;
				case 16:
					break;
				case 9:
				case 10:
				case 11:
				case 13: {
					Question.Matrix matrix = question.getMatrix();
					AlternativeList altlist;
					short min, max;
					// Only type 10 carries a min and max; the other matrix types use -1 for both.
					if (qtype == 10) {
						min = dataFormatHelper.readShort();
						max = dataFormatHelper.readShort();
					} else {
						min = -1;
						max = -1;
					}
					question.setAltRangeShort(min, max);
					question.setQuestionFlags(dataFormatHelper.readByte());
					// read rows
					short cntrow = dataFormatHelper.readShort();
					for (int i=0; i<cntrow; i++) {
						short rowcode = dataFormatHelper.readShort();
						byte  eq = dataFormatHelper.readByte();
						for (int j=0; j<lang.length; j++) {
							lang[j] = dataFormatHelper.readString();
						}
						matrix.addRow(rowcode, lang, eq);
					}
					// read columns
					short cntalter = dataFormatHelper.readShort();
					for (short i=0; i<cntalter; i++) {
						short colcode = dataFormatHelper.readShort();
						short altorder = dataFormatHelper.readShort();
						byte flag = dataFormatHelper.readByte();
						for (int j=0; j<lang.length; j++) {
							lang[j] = dataFormatHelper.readString();
						}
						// Typed columns exist only for type 13 from version 12 on. Other matrix
						// types and older files use addColSimple, which has no type or alternative
						// list.
						if (templateVersion >= 12 && qtype == 13) { 
							byte typeNumber = dataFormatHelper.readByte();
							// Column type 1 is stored as type 0.
							if (typeNumber == 1)
								typeNumber = 0;
							short sizeDenomin, numDenomin;
							if (templateVersion >= 16) {
								sizeDenomin = dataFormatHelper.readShort();
								numDenomin = dataFormatHelper.readShort();
							} else {
								sizeDenomin = -1;
								numDenomin = -1;
							}
							// Only column types 2 and 3 carry their own alternative list. Those
							// alternatives have no jump or extra code, so both are passed as 0.
							if (typeNumber == 2 || typeNumber == 3) {
								short cnt2 = dataFormatHelper.readShort();
								altlist = new AlternativeList(cnt2);
								for (short n=0; n<cnt2; n++) {
									short altcode = dataFormatHelper.readShort();
									short alternativeOrder = dataFormatHelper.readShort();
									byte altFlag = dataFormatHelper.readByte();
									for (int j=0; j<lang.length; j++) {
										// Column alternatives use their own buffer, because lang
										// still holds the column's texts until addCol is called
										// below.
										multAlter[j] = dataFormatHelper.readString();
									}
									Question.Alternative alternative;
									if ((question.getQuestionFlags() & 2) != 0)
										alternative = new Question.AlternativeHideOrd (altcode, alternativeOrder,
												(short) altFlag, (short) 0, (short) 0, multAlter);
									else
										alternative = new Question.Alternative (altcode, alternativeOrder,
												(short) altFlag, (short) 0, (short) 0, multAlter);
									altlist.add(alternative);
								}
							} else
								altlist = null;
							matrix.addCol (colcode, altorder, typeNumber, lang, flag, altlist, sizeDenomin, numDenomin);
						} else
							matrix.addColSimple (colcode, altorder, lang, flag);
					}
					if (templateVersion >= 16 && qtype == 13) {
						// The number of questions already added is passed as the question code for
						// every element of these rules. This question itself is added only after
						// its body is read.
						readMatrixNavRules(dataFormatHelper, matrix, tmtData.getQuestionCount());
					}
					break;
				}
				default:
					// qtype is a signed byte, so this branch also covers negative type values.
					if (qtype < 20) {
						while (true) {
							int weight1 = dataFormatHelper.readInt();
							int weight2 = dataFormatHelper.readInt();
							// Each range list ends when both raw ints are -1. The test is on the
							// bits before any float conversion.
							if (weight1 == -1 && weight2 == -1)	break;
							rangeOne = new Question.RangeOne(Float.intBitsToFloat(weight1), Float.intBitsToFloat(weight2));
							question.addRangeOne (rangeOne);
						} 
						while (true) {
							int weight1 = dataFormatHelper.readInt();
							int weight2 = dataFormatHelper.readInt();
							if (weight1 == -1 && weight2 == -1)	break;
							float f1 = Float.intBitsToFloat(weight2);
							float f0 = Float.intBitsToFloat(weight1);
							short qmin = dataFormatHelper.readShort();
							if (templateVersion >= 14)
								auxCode = dataFormatHelper.readShort();
							rangeTwo = new Question.RangeTwo (f0, f1, qmin, auxCode);
							question.addRangeTwo (rangeTwo);
						} 
					} else {
						question.setExpression(dataFormatHelper.readString());
					}
					break;
				}
				groups = dataFormatHelper.readString();
				// When the template's settings force mandatory answers, "M" is appended to the
				// flags unless it is already present. For example, "AB" becomes "ABM" while "M1"
				// stays as it is.
				if (tmtData.getSettings().isForceMandatory() && !groups.contains("M"))
					groups += "M";
				question.setFlags(groups);
				// Files older than version 4 have no jumps, so setJump and setJumpIfBlank are not
				// called. From version 14, each jump code is followed by its own extra code.
				if (templateVersion >= 4) {
					short flowcode = dataFormatHelper.readShort();
					if (templateVersion >= 14)
						auxCode = dataFormatHelper.readShort();
					question.setJump (flowcode, auxCode);
					short skipcode = dataFormatHelper.readShort();
					if (templateVersion >= 14)
						auxCode = dataFormatHelper.readShort();
					question.setJumpIfBlank (skipcode, auxCode);
				}
				tmtData.addQuestion(question);
			}
		} catch (NegativeArraySizeException e) {
			throw e;
		}
	}
	
	/**
	 * Reads quota plans until a -1 type byte and always returns -1. Each plan lists quota codes
	 * with values until a -1 code. Plans look up quotas by code with findQuota, so readQuotas must
	 * have run first, as readTmtFile ensures.
	 */
	public static short readQuotaPlans(ByteDataFormatHelper dataFormatHelper) throws IOException {
		short type;
		QuotaPlan quotaPlan;
		tmtData.getQuotaPlans().clear();
		while (true) {
			type = (short) dataFormatHelper.readByte();
			if (type == -1) {
				return -1;
			}
			int id = 0;
			if (templateVersion >= 18)
				id = dataFormatHelper.readInt();
			String name = dataFormatHelper.readString();
			String description = dataFormatHelper.readString();
			// The stream type is mapped to the plan kind as follows: 2 gives 3, 1 gives 2, and any
			// other value gives 1. For example, a type of 0 gives 1.
			quotaPlan = new QuotaPlan(id, name, description, type == 2 ? 3 : type == 1 ? 2 : 1, tmtData.getQuotas());
			if (templateVersion >= 18) {
				// Arguments are evaluated left to right, which keeps the reads in stream order:
				// two strings, two doubles, an int, then a short.
				quotaPlan.setGps(dataFormatHelper.readString(), dataFormatHelper.readString(),
						dataFormatHelper.readDouble(),
						dataFormatHelper.readDouble(),
						dataFormatHelper.readInt(),
						dataFormatHelper.readShort());
			}
			// The total count is always read from version 13 on, keeping the stream aligned, but
			// it is stored only for plans with a positive type.
			if (templateVersion >= 13) {
				short nPlans = dataFormatHelper.readShort();
				if (type > 0) {
					quotaPlan.setPlanTotalCount(nPlans);
				}
			}
			short qcode, qvalue;
			while (true) {
				qcode = dataFormatHelper.readShort();
				if (qcode == -1) {
					// A plan is added to the list only when its -1 terminator is read, so a plan
					// cut off by EOF is never added.
					tmtData.getQuotaPlans().add(quotaPlan);
					break;
				}
				qvalue = dataFormatHelper.readShort();
				quotaPlan.addQuota (tmtData.findQuota(qcode), qvalue);
			}
		}
	}
	
	/**
	 * Reads quota stats and updates two targets: plans in the loaded template with the section's
	 * template name, and plans in the project stats with the section's project name. It returns -1
	 * for a bad signature or version, 0 when the data ends at end of stream, and -2 for a missing
	 * file or another I/O error.
	 */
	public static int readQuotaStatsFile(String statsFilaName) {
		boolean ret = true;
		DataInputStream f = null;
		
		FileLogger.logInfoToFile("TMT", "Reading quota stats file: " + statsFilaName);
		try {
			f = new DataInputStream(new BufferedInputStream(new FileInputStream(statsFilaName)));
			ByteDataFormatHelper dataFormatHelper = new ByteDataFormatHelper (f);
			HashSet<QuotaPlan> statsPlanCounted = new HashSet<QuotaPlan>();
			short sign = dataFormatHelper.readShort();
			byte version = dataFormatHelper.readByte();
			if (sign != -30383) {
				FileLogger.logError("TMT", String.format("wrong quota stats file sign:0x%x\n", sign));
				return -1;
			}
			if (version < 1 || version > 3) {
				FileLogger.logError("TMT", String.format("wrong quota stats file version: %x\n", version));
				return -1;
			}
			if (version >= 2)
				dataFormatHelper.setCodepage(65001);
			while (true) {
				// Sections have no terminator; the outer loop ends only on EOF. The length is
				// measured from before the length short itself. For example, with a start of 100
				// and a length of 40, entries are read while fewer than 140 bytes have been
				// consumed.
				int sectionStart = dataFormatHelper.getByteCount();
				short sectionLength = dataFormatHelper.readShort();
				String statsTemplateName = dataFormatHelper.readString();
				// Project names exist from version 3 on. A null or empty name leaves
				// statsProjectStats null, so only template plans are updated.
				String statsProjectName = version >= 3 ? dataFormatHelper.readString() : null;
				
				TmtData statsTemplate = SureData.getTemplates().find(statsTemplateName);
				ProjectStats statsProjectStats = null;
				if (statsProjectName != null && statsProjectName.length() > 0)
					statsProjectStats = SureData.findProjectStats(statsProjectName);
				short qcode, qcount;
				while ((dataFormatHelper.getByteCount() - sectionStart) < sectionLength) {
					String qname = dataFormatHelper.readString();
					qcode = dataFormatHelper.readShort();
					qcount = dataFormatHelper.readShort();
					
					QuotaPlan quotaPlanDef = null;
					
					if (statsTemplate != null) {
						// find plan def
						quotaPlanDef = statsTemplate.getQuotaPlanList().findPlanByName(qname);
						if (quotaPlanDef != null) {
							// The entry's second field is stored as the plan's unquoted sent
							// count, overwriting any value set earlier in this read.
							quotaPlanDef.setUnQuotedSentCount(qcode);
						}
					}
					
					QuotaPlan quotaPlanStats = null;
					
					if (statsProjectStats != null && qname.length() > 0) {
						quotaPlanStats  = statsProjectStats.getQuotaPlanList().findPlanByName(qname);
						if (quotaPlanStats == null) {
							// A stats plan with no match is created with id 0. Entries with an
							// empty plan name are skipped for the project stats.
							quotaPlanStats = statsProjectStats.getQuotaPlanList().createPlan(0, qname);
						}
						// Each stats plan is reset only the first time it appears in this file.
						// Later sections add to its counts with addItemSentCountByName, while template plans
						// are overwritten with setItemSentCountByName.
						if (!statsPlanCounted.contains(quotaPlanStats)) {
							quotaPlanStats.resetSentCounts();
							statsPlanCounted.add(quotaPlanStats);
						}
						quotaPlanStats.addUnQuotedSentCount(qcode);
					}
					short value;
					// Each item is a key with a short count. It is written into the template plan
					// and added to the stats plan when each exists; with neither, the item is
					// still read to keep the stream aligned.
					for (int i=0; i < qcount; i++) {
						String key = dataFormatHelper.readString();
						value = dataFormatHelper.readShort();
						if (quotaPlanDef != null) {
							quotaPlanDef.setItemSentCountByName(key, value);
						}
						if (quotaPlanStats != null) {
							quotaPlanStats.addItemSentCountByName (key, value);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			ret = false;
		} catch (EOFException e) {
			ret = true;
		} catch (IOException e) {
			FileLogger.logErrorWithError("TMT", "Reading quota stats file", e);
			ret = false;
		} finally {
			if (f!= null)
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return  ret ? 0 : -2;
	}	
	
	/**
	 * Each quota is an action short (-1 ends the list), a name, an element count and that many
	 * elements with question codes read from the stream. The list in tmtData is cleared first.
	 */
	public static short readQuotas(ByteDataFormatHelper dataFormatHelper) throws IOException {
		short action;
		action = dataFormatHelper.readShort();
		tmtData.clearQuotas();
		while (action != -1) {
			String qname = dataFormatHelper.readString();
			Quota quota = new Quota(action, qname);
			short qcount = dataFormatHelper.readShort();
			Rule rule = quota.createRule (qcount);

			for (int i = 0; i<qcount; i++) {
				Rule.RuleElement ruleElement = readRuleElement(dataFormatHelper, i, -1);
				rule.addElement (ruleElement);
			}
			tmtData.addQuota(quota);
			action = dataFormatHelper.readShort();
		}
		return action;
	}
	
	/**
	 * Reads triples of three shorts as rotation intervals until the first short is -1, after
	 * clearing the old intervals.
	 */
	public static short readCodeGroups(ByteDataFormatHelper dataFormatHelper) throws IOException {
		short sq;
		short fq = dataFormatHelper.readShort();
		tmtData.clearRotationIntervals();
		while (fq != -1) {
			sq = dataFormatHelper.readShort();
			short cs = dataFormatHelper.readShort();
			tmtData.addRotationInterval (fq, sq, cs);
			fq = dataFormatHelper.readShort();
		}
		return fq;
	}
	
	/**
	 * Rules are keyed by a signed limit byte that also ends the list when it is -1. Each rule is
	 * followed by an element count, its elements and a message string.
	 */
	public static byte readRules(ByteDataFormatHelper dataFormatHelper) throws IOException {
		byte limit= -1;
		short rlen;
		String s;

		limit = dataFormatHelper.readByte();
		tmtData.clearRules();
		while (limit != -1) {
			rlen = dataFormatHelper.readShort();
			Rule rule = new Rule (limit, rlen);
			for (int i=0; i<rlen; i++) {
				Rule.RuleElement ruleElement = readRuleElement(dataFormatHelper, i, -1);
				rule.addElement (ruleElement);
			}
			s = dataFormatHelper.readString();
			rule.setMessage (s);
			limit = dataFormatHelper.readByte();
			tmtData.addRule(rule);
		}
		return limit;
	}
	
	/**
	 * Same triple layout as readCodeGroups, but the values are stored as self-fill intervals.
	 * readTmtFile calls it only for version 18 files.
	 */
	public static short readExtraGroups(ByteDataFormatHelper dataFormatHelper) throws IOException {
		tmtData.clearSelfFillIntervals();

		short sq;
		short fq = dataFormatHelper.readShort();
		while (fq != -1) {
			sq = dataFormatHelper.readShort();
			short cs = dataFormatHelper.readShort();
			tmtData.addSelfFillInterval (fq, sq, cs);
			fq = dataFormatHelper.readShort();
		}
		return fq;
	}
	
	/**
	 * Returns 0 on success, 1 when the header version is 19, and 2 for any other header failure,
	 * missing file, I/O error, truncation or wrong end marker. A null or empty filename returns 0
	 * without reading, but the target is still assigned.
	 */
	public static int readTmtFile(String filename, TmtData tmtData) {
		DataInputStream f = null;
		int readState = 0;
		resetCounters();
		
		FileLogger.logDebug("TMT", "Reading template file: " + filename);
		TmtFileReader.tmtData = tmtData;
		if (filename == null || filename.equals(""))	return 0;
		try {
			f = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
			ByteDataFormatHelper dataFormatHelper = new ByteDataFormatHelper (f);
			int res = readHeader (dataFormatHelper);
			if (res == -1)	readState = 1;
			else if (res < 0) readState = 2;
			else {
				while (readQuestions (dataFormatHelper) != -1);
				readRules(dataFormatHelper);
				// Sections appear only in files new enough to hold them. Their order here must
				// match the stream order, since every reader starts at the current position.
				if (templateVersion >= 6) {
					readQuotas(dataFormatHelper);
					if (templateVersion >= 9) {
						readQuotaPlans(dataFormatHelper);
					}
					// Runs after both quotas and plans have been read. Templates from version 6 to
					// 8 have quotas but no plans.
					tmtData.syncQuotaPlanList();
					readNavRules(dataFormatHelper);
					if (templateVersion >= 14) {
						skipRuleElements(dataFormatHelper);
					}
					if (templateVersion >= 15) {
						readAutoRules(dataFormatHelper);
					}
					readQuestionCodes(dataFormatHelper);
				}
				if (templateVersion >= 7) {
					readLinks(dataFormatHelper);
				}
				if (templateVersion >= 10) {
					readCodeGroups(dataFormatHelper);
					if (templateVersion >= 18) {
						readExtraGroups(dataFormatHelper);
					}
					readPhoneGroups(dataFormatHelper);
				}
				// Reached only after all sections have been read. A different value means the
				// reads did not line up with the file, and the state becomes 2 although the data
				// has already been stored.
				short eof =  dataFormatHelper.readShort();
				// end-of-file marker
				if (eof != 17801) {
					FileLogger.logError("TMT", String.format("wrong EOF:0x%x", eof));
					readState = 2;
				}
			}
		} catch (FileNotFoundException e) {
			readState = 2;
			FileLogger.logErrorWithError("TMT", "readTmtFile", e);
			e.printStackTrace();
		} catch (EOFException e) {
			// EOF during the header is logged through FileLogger. Later EOFs only print a stack
			// trace, and both give state 2.
			if (headerRead == 0) {
				FileLogger.logErrorWithError("TMT", "readTmtFile: header is not finished", e);
			} else {
				e.printStackTrace();
			}
			readState = 2;
		} catch (IOException e) {
			FileLogger.logErrorWithError("TMT", "readTmtFile", e);
			readState = 2;
			e.printStackTrace();
		} finally {
			if (f!= null)
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return readState;
	}
}
