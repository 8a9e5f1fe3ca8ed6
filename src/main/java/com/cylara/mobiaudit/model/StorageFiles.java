/*
 * Turns profile, survey, proto, resource and localization ids into paths under
 * BaseApplication.getPathSeparator(), and reads or writes them through AppFiles and
 * SecureFileStore. Whole-file writes go through writeContent and whole-file reads through
 * readFileContent. View state has its own encrypted format, chosen by appendMode. The write
 * helpers log failures to ActivityLog, rethrow LibraryException and return normally after a
 * WrappedException. The stream openers return raw streams.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.SecureFileStore;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.errors.LibraryException;
import com.cylara.mobiaudit.errors.WrappedException;
import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * Builds every on-disk path for profiles, surveys, protos and localizations. Each call picks the
 * encrypted or plain format from BaseApplication.getInstance().isEncrypted(), so a file must be read in
 * the same mode it was written in.
 */
public class StorageFiles {
    /**
     * Both segments start and end with a slash, so "p1" plus PROTOS_DIR gives "<sep>p1/Protos/".
     */
    private static final String PROTOS_DIR = "/Protos/";
    private static final String SURVEYS_DIR = "/Surveys/";

    /**
     * Same shape as writeProto, deleteProto and openProto, but keyed by proto.getProtoSurveyID();
     * these must stay identical or a written proto will not be found.
     */
    public static String protoFilePath(Profile profile, Proto proto) {
        return BaseApplication.getPathSeparator() + profile.getId() + PROTOS_DIR + proto.getProtoSurveyID() + ".txt";
    }

    /**
     * The file name is StringUtils.md5Hex of the argument, not the raw string, and no profile id
     * is included, so the same name is used whichever profile asks.
     */
    public static String inboxLogoPath(String survey) {
        String surveyID = StringUtils.md5Hex(survey);
        String dir = BaseApplication.getPathSeparator() + "inboxLogos/";
        return dir + surveyID;

    }

    /**
     * A missing file yields "", not null. In encrypted mode appendMode must match the mode used by
     * writeViewState, since appended records and a single serialized string are read by different
     * calls.
     */
    public static String readViewState(String profileID, String surveyID, boolean appendMode) {
        try {
            String filePath = viewStatePath(profileID, surveyID);
            if (!AppFiles.fileExists(filePath))
                return "";
            String content;
            if (BaseApplication.getInstance().isEncrypted()) {
                if (appendMode) {
                    content = SecureFileStore.readRecords(filePath);
                } else {
                    content = SecureFileStore.readSerializedString(filePath);
                }
            } else {
                content = readFileContent(filePath);
            }
            return content;
        } catch (Exception e) {
            ActivityLog.log(profileID, surveyID, "VSAAPPEND", "E RVS: " + ExceptionUtils.getStackTrace(e));
            // Rethrowing a catch-all Exception compiles without a throws clause only because the
            // try body throws no checked exceptions.
            throw e;
        }
    }

    /**
     * Deletes by the resource's own filename, not by the path resourcePath builds.
     */
    public static void deleteResource(Profile profile, Resource resource) {
        AppFiles.deleteFile(resource.getFilename());
    }

    public static void deleteProto(Profile profile, String surveyID) {
        String path = BaseApplication.getPathSeparator() + profile.getId() + PROTOS_DIR + surveyID + ".txt";

        AppFiles.deleteFile(path);
    }

    public static void deleteViewState(String profileID, String surveyID) {
        String path = viewStatePath(profileID, surveyID);

        AppFiles.deleteFile(path);
    }

    /**
     * Example: astatePath("p1", "s9") gives "<sep>astates/p1s9.txt".
     */
    public static void writeAstate(String profileID, String surveyID, String astate) {
        String path = astatePath(profileID, surveyID);
        try {
            writeContent(path, astate);
        } catch (LibraryException | WrappedException e) {
            ActivityLog.log(surveyID, "0", "FILEWRITE", "E P: " + ExceptionUtils.getStackTrace(e));
            // A WrappedException is only logged, so the caller returns normally even though
            // nothing was written.
            if (e instanceof LibraryException)
                throw e;
        }
    }

    /**
     * Static synchronized, so all view-state writes across the app run one at a time on the class
     * lock. In plain mode both append and overwrite use the same writeFile call with the flag
     * true, so appendMode only matters when encrypted.
     */
    public static synchronized void writeViewState(String profileID, String surveyID, String viewState, boolean appendMode) {
        try {
            String path = viewStatePath(profileID, surveyID);
            if (BaseApplication.getInstance().isEncrypted()) {
                if (appendMode)
                    SecureFileStore.appendRecord(path, viewState);
                else
                    SecureFileStore.writeSerializedString(path, viewState);
            } else
                AppFiles.writeFile(path, viewState, true);
        } catch (Exception e) {
            ActivityLog.log(profileID, surveyID, "VSAAPPEND", "E AVS: " + ExceptionUtils.getStackTrace(e));
            throw e;
        }
    }

    /**
     * Example: a resource with guid "g1" under profile "p1" maps to "<sep>p1/Resources/g1.txt".
     */
    public static String resourcePath(Profile profile, Resource resource) {
        return BaseApplication.getPathSeparator() + profile.getId() + "/Resources/" + resource.getGuid() + ".txt";
    }

    /**
     * In encrypted mode a null byte read returns null; plain mode returns whatever readFileText
     * gives, so callers check for both null and "".
     */
    public static String readFileContent(String path) {
        String content;
        if (BaseApplication.getInstance().isEncrypted()) {
            byte[] encryptedContent = AppFiles.readFileBytes(path);
            if (encryptedContent == null)
                return null;
            content = SecureFileStore.decryptToString(encryptedContent);
        } else {
            content = AppFiles.readFileText(path);
        }
        return content;
    }

    public static String astatePath(String profileID, String surveyID) {
        return BaseApplication.getPathSeparator() + "astates/" + profileID + surveyID + ".txt";
    }

    /**
     * Same path shape as protoFilePath; a failure is handled like writeAstate's.
     */
    public static void writeProto(String profileID, String surveyID, String proto) {
        StringUtils.identity(proto);
        String path = BaseApplication.getPathSeparator() + profileID + PROTOS_DIR + surveyID + ".txt";

        try {
            writeContent(path, proto);
        } catch (LibraryException | WrappedException e) {
            ActivityLog.log(profileID, "0", "FILEWRITE", "E P: " + ExceptionUtils.getStackTrace(e));
            if (e instanceof LibraryException)
                throw e;
        }
    }

    /**
     * Neither this nor openLocalizationWriter checks isEncrypted; both use
     * "<sep>Localizations/strings_<locale>.txt", for example strings_fr.txt for "fr".
     */
    public static FileInputStream openLocalization(String locale) {
        return AppFiles.openInputStream(BaseApplication.getPathSeparator() + "Localizations/strings_" + locale + ".txt");
    }

    /**
     * Example: ("p1", "s9") gives "<sep>p1/Surveys/s9viewState.txt".
     */
    public static String viewStatePath(String profileID, String surveyID) {
        return BaseApplication.getPathSeparator() + profileID + SURVEYS_DIR + surveyID + "viewState.txt";
    }

    public static void writeSummary(String profileID, String surveyID, String summary) {
        StringUtils.identity(summary);
        String path = BaseApplication.getPathSeparator() + profileID + SURVEYS_DIR + surveyID + "summary.txt";

        try {
            writeContent(path, summary);
        } catch (LibraryException | WrappedException e) {
            ActivityLog.log(profileID, "0", "FILEWRITE", "E SS: " + ExceptionUtils.getStackTrace(e));
            if (e instanceof LibraryException)
                throw e;
        }
    }

    /**
     * There is no slash between the id and the name, so "p1" reads "<sep>p1data.txt"; writeData
     * writes the same path, and readTmpData appends ".tmp".
     */
    public static String readData(String profileID) {
        String path = BaseApplication.getPathSeparator() + profileID + "data.txt";
        String content = readFileContent(path);
        if (content != null)
            StringUtils.noOp(content);
        return content;
    }

    public static String readAstate(String profileID, String surveyID) {
        String path = astatePath(profileID, surveyID);
        return readFileContent(path);
    }

    public static void writeSurvey(String profileID, String surveyID, String data) {
        StringUtils.identity(data);

        String path = BaseApplication.getPathSeparator() + profileID + SURVEYS_DIR + surveyID + ".txt";
        try {
            writeContent(path, data);
        } catch (LibraryException | WrappedException e) {
            ActivityLog.log(profileID, "0", "FILEWRITE", "E S: " + ExceptionUtils.getStackTrace(e));
            if (e instanceof LibraryException)
                throw e;
        }
    }

    public static String readTmpData(String profileID) {
        String path = BaseApplication.getPathSeparator() + profileID + "data.txt.tmp";
        String content = readFileContent(path);
        if (content != null)
            StringUtils.noOp(content);
        return content;
    }

    /**
     * The stream and reader openers return raw file streams and skip the encrypted-or-plain
     * choice.
     */
    public static FileInputStream openProto(String profileID, String surveyID) {
        String path = BaseApplication.getPathSeparator() + profileID + PROTOS_DIR + surveyID + ".txt";
        return AppFiles.openInputStream(path);
    }

    public static FileOutputStream openLocalizationWriter(String locale) {
        return AppFiles.openOutputStream(BaseApplication.getPathSeparator() + "Localizations/strings_" + locale + ".txt", false);
    }

    public static FileReader openProtoReader(String profileID, String summaryID) {
        return AppFiles.openReader(BaseApplication.getPathSeparator() + profileID + PROTOS_DIR + summaryID + ".txt");
    }

    /**
     * noOp is called here even when content is null, unlike in readData.
     */
    public static String readSummary(String profileID, String surveyID) {
        String path = BaseApplication.getPathSeparator() + profileID + SURVEYS_DIR + surveyID + "summary.txt";
        String content = readFileContent(path);
        StringUtils.noOp(content);
        return content;
    }

    public static String readSurvey(String profileID, String surveyID) {
        String path = BaseApplication.getPathSeparator() + profileID + SURVEYS_DIR + surveyID + ".txt";
        String content = readFileContent(path);
        StringUtils.noOp(content);
        return content;
    }

    public static FileInputStream openSurvey(String profileID, String summaryID) {
        String path = BaseApplication.getPathSeparator() + profileID + SURVEYS_DIR + summaryID + ".txt";
        return AppFiles.openInputStream(path);
    }

    public static FileReader openSurveyReader(String profileID, String summaryID) {
        return AppFiles.openReader(BaseApplication.getPathSeparator() + profileID + SURVEYS_DIR + summaryID + ".txt");
    }

    /**
     * InboxManager.saveInbox calls this, and InboxManager.readInboxFile reads the result back
     * through readData.
     */
    public static void writeData(String profileID, String content) {
        String path = BaseApplication.getPathSeparator() + profileID + "data.txt";
        StringUtils.identity(content);
        try {
            writeContent(path, content);
        } catch (LibraryException | WrappedException e) {
            ActivityLog.log(profileID, "0", "FILEWRITE", "E PR: " + ExceptionUtils.getStackTrace(e));
            if (e instanceof LibraryException)
                throw e;
        }
    }

    /**
     * Encrypted content is written with writeFileAtomically; plain content goes through writeFile
     * with the flag false, unlike view state, which passes true.
     */
    private static void writeContent(String path, String content) {
        if (BaseApplication.getInstance().isEncrypted())
            AppFiles.writeFileAtomically(path, SecureFileStore.encryptString(content));
        else
            AppFiles.writeFile(path, content, false);
    }
}
