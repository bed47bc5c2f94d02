/*
 * Holds one component's entry in a license: component type, size, license type, edition, support
 * period in months, and a format version. It travels in two encodings: Java serialization through
 * the custom writeObject/readObject pair, which writes raw ints, and a comma-separated text form
 * produced by getSerialFormatString and parsed by genCompLicenseInfoV2FromString. Each encoding
 * has an unversioned four-field layout (version 0) and a versioned layout that adds the edition
 * (version 1). Enum values are stored by ordinal, so the order of enum constants is part of the
 * stored format; getExpiredDate turns the support period into an expiry date counted from a start
 * date.
 */
package dnw.srvlic.info.v2;

import dnw.srvlic.utils.LicUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * 授权中的一条信息，是关于一个组件的信息。
 * <p/>
 * 存在无版本号的老格式和带版本号（version 1）的新格式。
 */
public class CompLicInfoV2 implements Serializable {
    private static final long serialVersionUID = -4_069_949_490_184_654_708L;
    /**
     * Written first in the versioned stream; the old layout starts with a component ordinal
     * instead, and since no ordinal reaches Integer.MAX_VALUE the reader can tell the layouts
     * apart from this first int.
     */
    private static final int NEWVERSION_FLAG = Integer.MAX_VALUE;
    /**
     * 默认支持期限3个月
     */
    private static final int DEFAULT_SUPPORT_PERIOD = 3;

    private static final String SEPERATE = ",";
    /**
     * Field count of the old text layout; any other count means the first field is a version
     * number.
     */
    private static final int ORG_FIELD_NUMBER = 4;
    /**
     * 当前版本。
     */
    private static final int VERSION = 1;

    /**
     * 0 marks the old layout, as produced for four-field strings and for old streams; any positive
     * value sends writeObject down the versioned path.
     */
    private int version;
    private CompTypeV2 compType;
    /**
     * The ordinal ids are kept beside the enum references so the versioned writer can emit ids
     * even when an enum reference is unset, as after the protected constructor or an unrecognized
     * id on read.
     */
    private int compTypeV2Id;
    /**
     * <p/>
     * 组件的size，理解（version1）为当前规格为多少台server的授权。
     */
    private int compSize;

    private LicTypeV2 licenseType;
    private int licTypeV2Id;
    private LicEditionV2 licenseEdition;
    private int licEditionV2Id;

    /**
     * <p/>
     * 组件的授权支持期限（月），小于0时使用默认期限。
     */
    private int supportPeriod = -1;
    /**
     * Set by readObject when a versioned stream held an out-of-range id; the object is still
     * built, with that enum field left null and the reasons in readFailedErrorMsg.
     */
    private boolean readFailed;
    private String readFailedErrorMsg;

    /**
     * 构建V1版本授权。
     */
    public CompLicInfoV2(CompTypeV2 compType, int compSize, LicTypeV2 licenseType,
                         int supportPeriod) {
        // Constructors without an edition argument default it to STANDARD.
        this(VERSION, compType, compSize, licenseType, LicEditionV2.STANDARD, supportPeriod);
    }

    /**
     * 构建V1版本授权。
     */
    public CompLicInfoV2(CompTypeV2 compType, int compSize, LicTypeV2 licenseType,
                         LicEditionV2 licenseVersion, int supportPeriod) {
        this(VERSION, compType, compSize, licenseType, licenseVersion, supportPeriod);
    }

    /**
     * 构建不同版本授权。
     */
    public CompLicInfoV2(int version, CompTypeV2 compType, int compSize, LicTypeV2 licenseType,
                         int supportPeriod) {
        this(version, compType, compSize, licenseType, LicEditionV2.STANDARD, supportPeriod);
    }

    /**
     * 构建不同版本授权。
     */
    public CompLicInfoV2(int version, CompTypeV2 compType, int compSize, LicTypeV2 licenseType,
                         LicEditionV2 licenseEdition, int supportPeriod) {
        // Ids are taken from the enums' ordinals, so a null enum argument throws
        // NullPointerException here.
        this.version = version;
        this.compType = compType;
        this.compTypeV2Id = compType.ordinal();
        this.compSize = compSize;
        this.licenseType = licenseType;
        this.licTypeV2Id = licenseType.ordinal();
        this.licenseEdition = licenseEdition;
        this.licEditionV2Id = licenseEdition.ordinal();
        this.supportPeriod = supportPeriod;
    }


    /**
     * Only ids are set; the enum getters return null and getSerialFormatString, which reads the
     * enums, needs them set through the setters first.
     */
    protected CompLicInfoV2(int version, int compTypeV2Id, int compSize, int licTypeV2Id, int licEditionV2Id,
                            int supportPeriod) {
        this.version = version;
        this.compTypeV2Id = compTypeV2Id;
        this.compSize = compSize;
        this.licTypeV2Id = licTypeV2Id;
        this.licEditionV2Id = licEditionV2Id;
        this.supportPeriod = supportPeriod;
    }

    /**
     * 对象序列化时调用。
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The order of these writes must match the reads in readObject exactly, or every later
        // field is misread.
        if (version > 0) {
            oos.writeInt(NEWVERSION_FLAG);
            oos.writeInt(version);
            // 带版本号的格式写入保存的id
            oos.writeInt(this.compTypeV2Id);
            oos.writeInt(compSize);
            oos.writeInt(this.licTypeV2Id);
            oos.writeInt(this.licEditionV2Id);
            oos.writeInt(supportPeriod);
        } else {
            // Old layout: no flag, no version and no edition, just four ints.
            oos.writeInt(compType.ordinal());
            oos.writeInt(compSize);
            oos.writeInt(licenseType.ordinal());
            oos.writeInt(supportPeriod);
        }
    }

    /**
     * 对象反序列化时调用。
     *
     * <p/>
     * 当存在多种版本时，会逐一进行判定。<br>
     */
    private void readObject(ObjectInputStream ois) throws IOException {
        // This first int alone decides which layout follows.
        int firstFlag = ois.readInt();
        if (firstFlag == NEWVERSION_FLAG) {
            version = ois.readInt();
            switch (version) {
                case 1:
                    int compTypeId = ois.readInt();
                    String errorMsg = "";
                    // Unknown ids are recorded instead of thrown so the remaining ints are still
                    // consumed; with 17 component constants, id 17 adds "Can not recognize this
                    // component id: 17. " and leaves compType null.
                    if (compTypeId >= CompTypeV2.values().length) {
                        errorMsg += "Can not recognize this component id: " + compTypeId + ". ";
                    } else {
                        compType = CompTypeV2.values()[compTypeId];
                        this.compTypeV2Id = compTypeId;
                    }
                    compSize = ois.readInt();
                    int licenseTypeId = ois.readInt();
                    if (licenseTypeId >= LicTypeV2.values().length) {
                        errorMsg += "Can not recognize this license type id: " + licenseTypeId + ". ";
                    } else {
                        licenseType = LicTypeV2.values()[licenseTypeId];
                        this.licTypeV2Id = licenseTypeId;
                    }
                    int licenseEditionId = ois.readInt();
                    if (licenseEditionId >= LicEditionV2.values().length) {
                        errorMsg += "Can not recognize this license edition id: " + licenseEditionId + ". ";
                    } else {
                        licenseEdition = LicEditionV2.values()[licenseEditionId];
                        this.licEditionV2Id = licenseEditionId;
                    }
                    supportPeriod = ois.readInt();
                    // An empty message means all three ids resolved to enum constants.
                    if (!errorMsg.equals("")) {
                        readFailed = true;
                        readFailedErrorMsg = errorMsg;
                    }
                    break;
                default:
                    // Any version other than 1 fails the whole read.
                    throw new IOException("Doesn't support this license VERSION: " + version);
            }
        } else {
            //老文件，没有版本号
            compType = CompTypeV2.values()[firstFlag];
            // Old layout: firstFlag is the component ordinal, version keeps its default 0, and the
            // edition is fixed to ENTERPRISE since the stream carries none.
            compSize = ois.readInt();
            licenseType = LicTypeV2.values()[ois.readInt()];
            supportPeriod = ois.readInt();

            licenseEdition = LicEditionV2.ENTERPRISE;
        }

    }

    public Date getExpiredDate(long startTimestamp) {
        Date supportStartDate = new Date(startTimestamp);
        return getExpiredDate(supportStartDate);
    }

    /**
     * The result depends on LicUtils.stringToDate; if it yields null, the Date overload returns
     * the epoch.
     */
    public Date getExpiredDate(String supportStartDay) {
        Date startDate = LicUtils.stringToDate(supportStartDay);
        return getExpiredDate(startDate);
    }

    /**
     * A null start yields new Date(0) instead of throwing. A negative period uses the 3-month
     * default, so -1 and 3 give the same date, while 0 returns the start itself; Calendar clamps
     * the day, so the 31st plus one month lands on the last day of a shorter month.
     */
    public Date getExpiredDate(Date startDate) {
        if (startDate == null) {
            return new Date(0);
        }
        Calendar expiredCal = Calendar.getInstance();
        expiredCal.setTime(startDate);
        if (supportPeriod < 0) {
            //没有设置支持期限
            expiredCal.add(Calendar.MONTH, DEFAULT_SUPPORT_PERIOD);
        } else {
            expiredCal.add(Calendar.MONTH, supportPeriod);
        }

        return expiredCal.getTime();
    }

    /**
     * 获取以逗号分隔的序列化格式字符串。
     */
    public String getSerialFormatString() {
        // For version 1, HADOOP (1), size 10, COMMERCIAL (1), STANDARD (2) and period 12 this
        // gives "1,1,10,1,2,12", the six fields the parser expects for version 1.
        StringBuilder sb = new StringBuilder();

        sb.append(version).append(SEPERATE);
        sb.append(compType.ordinal()).append(SEPERATE);
        sb.append(compSize).append(SEPERATE);
        sb.append(licenseType.ordinal()).append(SEPERATE);
        if (version >= 1) {
            sb.append(licenseEdition.ordinal()).append(SEPERATE);
        }
        sb.append(supportPeriod);
        return sb.toString();
    }

    /**
     * 根据字符串创建CompLicInfoV2对象。
     *
     */
    public static CompLicInfoV2 genCompLicenseInfoV2FromString(String compString) throws NumberFormatException,
            IOException {
        if (compString == null || compString.length() == 0) {
            return null;
        }
        // The field count after splitting on commas picks the layout, since the old form has no
        // version field.
        String[] splitStrs = compString.split(SEPERATE);
        if (splitStrs.length != ORG_FIELD_NUMBER) {
            // 字段数不是老格式的字段数时，第一个字段为版本号
            int version = Integer.parseInt(splitStrs[0]);
            // Versions above 1 are rejected here; zero or negative values reach the switch default
            // and are rejected there.
            if (version > 1) {
                // 目前最新的版本是1
                throw new IOException("Doesn't support this license VERSION: " + version);
            }
            switch (version) {
                case 1:
                    // Version 1 needs exactly six fields: version, component, size, type, edition,
                    // period.
                    if (splitStrs.length != 6) {
                        throw new IOException("This comp string doesn't match the version 1. Comp String: " + compString);
                    }
                    // Ordinals index the values arrays directly, so an out-of-range id throws
                    // ArrayIndexOutOfBoundsException rather than IOException, and a non-numeric
                    // field throws NumberFormatException.
                    CompTypeV2 compType = CompTypeV2.values()[Integer.parseInt(splitStrs[1])];
                    int compSize = Integer.parseInt(splitStrs[2]);
                    LicTypeV2 licenseType = LicTypeV2.values()[Integer.parseInt(splitStrs[3])];
                    LicEditionV2 licenseVersion = LicEditionV2.values()[Integer.parseInt(splitStrs[4])];
                    int supportPeriod = Integer.parseInt(splitStrs[5]);
                    return new CompLicInfoV2(version, compType, compSize, licenseType, licenseVersion, supportPeriod);
                default:
                    throw new IOException("Doesn't support this license VERSION: " + version);
            }
        }

        // Four fields: the old layout, built as version 0 with ENTERPRISE, matching what
        // readObject does for old streams.
        CompTypeV2 compType = CompTypeV2.values()[Integer.parseInt(splitStrs[0])];
        int compSize = Integer.parseInt(splitStrs[1]);
        LicTypeV2 licenseType = LicTypeV2.values()[Integer.parseInt(splitStrs[2])];
        int supportPeriod = Integer.parseInt(splitStrs[3]);
        return new CompLicInfoV2(0, compType, compSize, licenseType, LicEditionV2.ENTERPRISE,
                supportPeriod);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Version: ").append(version).append('\n');
        sb.append("Component: ").append(compType).append('\n');
        sb.append("Size: ").append(compSize).append('\n');
        sb.append("License Type: ").append(licenseType).append('\n');

        // The edition line is printed only for versioned entries, mirroring the text and stream
        // layouts.
        if (version >= 1) {
            sb.append("License Edition: ").append(licenseEdition).append('\n');
        }

        sb.append("Support Period: ").append(supportPeriod).append(" months");
        return sb.toString();
    }

    public CompLicInfoV2.CompTypeV2 getCompType() {
        return compType;
    }

    /**
     * Each enum setter also refreshes its id, keeping the two in step for the versioned writer.
     */
    public void setCompType(CompTypeV2 compType) {
        this.compType = compType;
        this.compTypeV2Id = compType.ordinal();
    }

    public int getCompSize() {
        return compSize;
    }

    public void setCompSize(int compSize) {
        this.compSize = compSize;
    }

    public CompLicInfoV2.LicTypeV2 getLicType() {
        return licenseType;
    }

    public void setLicType(LicTypeV2 licenseType) {
        this.licenseType = licenseType;
        this.licTypeV2Id = licenseType.ordinal();
    }

    public LicEditionV2 getLicEdition() {
        return this.licenseEdition;
    }

    public void setLicEdition(LicEditionV2 licenseEdition) {
        this.licenseEdition = licenseEdition;
        this.licEditionV2Id = licenseEdition.ordinal();
    }

    public int getSupportPeriod() {
        return supportPeriod;
    }

    public void setSupportPeriod(int supportPeriod) {
        this.supportPeriod = supportPeriod;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * True only after a versioned read met an unrecognized id; callers should check it before
     * trusting the enum getters.
     */
    public boolean getReadFailed() {
        return this.readFailed;
    }

    public String getReadFailedErrorMsg() {
        return this.readFailedErrorMsg;
    }

    /**
     * Ordinals are stored in both encodings, so reordering or inserting constants changes the
     * meaning of stored licenses; new constants belong at the end.
     */
    public enum LicTypeV2 {
        /**
         * <p/>
         * 试用授权。
         */
        EVALUATION,
        /**
         * <p/>
         * 商业授权。
         */
        COMMERCIAL,
    }

    /**
     * The ordinal comments record the stored ids; readObject and the parser map ids back by
     * position.
     */
    public enum LicEditionV2 {
        // 0
        APACHE,
        // 1
        FREE,
        // 2
        STANDARD,
        // 3
        PROFESSIONAL,
        // 4
        ENTERPRISE,
        // 5
        WAREHOUSE,
        // 6
        REALTIME,
        // 7
        SUBSCRIPTION,
    }

    /**
     * Stored by ordinal like the other enums, so WATERDROP at 16 is the highest component id the
     * reader accepts.
     */
    public enum CompTypeV2 {
        /**
         * <p/>
         * 管理控制台
         */
        MANAGER(false, "Zennenex Manager", "Transwarp管理界面"),
        /**
         * <p/>
         * Hadoop整体
         */
        HADOOP(true, "Zennenex Hadoop", "Zennenex Hadoop"),
        /**
         * <p/>
         * HyperBase组件
         */
        HYPERBASE(true, "Zennenex Hyperbase", "Zennenex Hyperbase"),
        /**
         * <p/>
         * Inceptor组件
         */
        INCEPTOR(true, "Zennenex Inceptor", "Zennenex Inceptor"),
        /**
         * <p/>
         * Streaming组件
         */
        STREAMING(true, "Zennenex Streaming", "Zennenex Streaming"),
        /**
         * <p/>
         * Discover组件
         */
        DISCOVER(true, "Zennenex Discover", "Zennenex Discover"),
        /**
         * <p/>
         * HoloDesk组件
         */
        HOLODESK(true, "Zennenex Holodesk", "Zennenex Holodesk"),

        /**
         * <p/>
         * ElasticSearch组件
         */
        ELASTICSEARCH(true, "Zennenex Search Engine", "Zennenex Search Engine"),

        STUDIO(true, "Zennenex Studio", "Zennenex Studio"),

        MIDAS(true, "Zennenex Midas", "Zennenex Midas"),

        GOVERNOR(true, "Zennenex Governor", "Zennenex Governor"),

        RUBIK(true, "Zennenex Rubik", "Zennenex Rubik"),

        WORKFLOW(true, "Zennenex Workflow", "Zennenex Workflow "),

        TRANSPORTER(true, "Zennenex Transporter", "Zennenex Transporter"),

        SOPHON(true, "Zennenex Sophon", "Zennenex Sophon"),

        PILOT(true, "Zennenex Pilot", "Zennenex Pilot"),
        WATERDROP(true, "Zennenex Waterdrop", "Zennenex Waterdrop"),
        ;

        /**
         * Display flag plus English and Chinese display names; the getters below are their only
         * readers here.
         */
        boolean needDisplay;
        String enName;
        String cnName;

        CompTypeV2(boolean needDisplay, String enName, String cnName) {
            this.needDisplay = needDisplay;
            this.enName = enName;
            this.cnName = cnName;
        }

        public boolean isNeedDisplay() {
            return needDisplay;
        }

        public String getEnName() {
            return enName;
        }

        public String getCnName() {
            return cnName;
        }
    }

}
