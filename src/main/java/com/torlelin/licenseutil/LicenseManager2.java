/*
 * Loads a signed license file, validates it against a public key and a list of hashes, and answers
 * license queries from the outcome. getLicenseFile finds the file, first swapping in a
 * later-expiring temporary license from the application directory. init then reads the file, or
 * copies in a legacy one from the working directory. It runs the Validator and applies the expiry,
 * node-lock and licenseType rules to status. The query methods read the fields that init fills, so
 * init must run first; until then most of them return empty properties, null, -1 or defaults.
 */
package com.torlelin.licenseutil;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.cloudserver.api.CloudServerLicenseInfo;
import com.torlelin.config.ProductConfig;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.LicenseHelper;
import com.torlelin.imagestudio.StationInfo;
import com.torlelin.imagestudio.model.ProjectModel;
import com.torlelin.imagestudio.model.StudioConfiguration;
import com.torlelin.logging.Log4jConfig;
import com.torlelin.utils.OperatingSystemUtil;
import com.torlelin.utils.ReporterFacade;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.padlocksoftware.license.License;
import net.padlocksoftware.license.LicenseIO;
import net.padlocksoftware.license.LicenseStatus;
import net.padlocksoftware.license.Validator;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LicenseManager2 implements LicenseInfoSource{
    private static final Logger log = Log4jConfig.getLogger(LicenseManager2.class);

    /**
     * Public key handed to the Validator; which value is used depends on ProductConfig.manualMode
     * as read when the class loads.
     */
    private static final String publicKeyModulus = !ProductConfig.manualMode?"30819f300d06092a864886f70d010101050003818d0030818902818100a8da67ff74dd67e7a160be06dad23e96e2fb807fb6ce28e1885bfdbabc366505552976d76d7e1a05d336ccca4363e7cf10fae3ff1cb578f129faabddce89fb441f3ed9e22592f558eb75fb32f8c7e7c66721e84bf4fbf2211d584a4eedb8122f15fa067a5a3c9a233c9d686e0f3d7bea49c38fb2f959c2bcc22832d1b240d0410203010001":"30819f300d06092a864886f70d010101050003818d00308189028181008e516c5e4b308e2dad6d959dca90efaf72c81bfbd4696582bad88008143d0d8849ea7df93b938e5d6f55ad54d77710caa5d7bb00d5d246dd22cf57d077c932a4ff5805a9abd5be67f2fc71d5ea68b85c24c125c89a39e9a303dbb9f4b5916a5fa4e98b1d816c44652b3f7ac4f157d7479db98ec94f0bc80a0a60b8c7902b235d0203010001" ;
    
    /**
     * In manual mode, init deletes a license file whose text contains this string or revokedHashB
     * anywhere.
     */
    private static final String revokedHashA="466027d925455635dc39d752651c5c9a58a0e96e4aff9c817241a09896191963205687889a5d562f1876be2cd8dda93800236e18dacddf0ab8d1b8b09783bed3bb95cf26d83020b2aa9862da434180bb395097d261df80325df2c5a16fd47e2e9c46929993ff382dab97dab41c294fc9425f03493fb9522d08d4536d9c9f265d";
    private static final String revokedHashB="5f3f86be777242a8971ba59b500dae867e78fc3df031e5758835d27c963dd241ce4383c5c7ff0a8e08d940b638f91f31cb0f2f55ae756be934d5a37ecc39a42212aa33c68e9173d11e56d77f4920ec1294443902ae3b43280942de5ffc29ae8af2b3756a47b7026f6bf88f4fe6ad9abeb69ed8688a888b90b4207686e0548391";
    
    /**
     * Passed to the Validator ahead of the machine hashes from LicenseRegistry, except on macOS,
     * where the Validator gets an empty hash array instead.
     */
    private static final String[] validationHashes =new String[] { 
        "44884e2232b57a9c59b2d0113d57d5eae6ebc37d6dc6d9c9198f4e12b1aa68852d6224b23f8b951c76f87e0fd6147a19d61c73729fcbe1dbd748e0df39ad44821ea29baf767692c3016208356c2a725e2f30a125c6358f46082441059ae40b87392e7ce90428ee2016ac4e8ee70fb125b431ae35dd6e1d921416036b788dc4ff",

        "6f0be2f26afaad0425d6a9de96e7c87dbc365adbd59161816a05db0bf602d5a25c7e0f43858d6f3031121f4173482a208ee73203086fc1f3e9e2bab88db8db0375cf668e98cf0fea67780edec8da24023176116db32277e078bbbef1769479c9addbc6c074542ec0df5d34ac01e148adc4b7398abdd613680fb695344e02c733",

        "65ee67d2905c95dcd95c97725fc5f442df2b96cf0295848e1eb103ca9f585cc87edbe654dde247a35427f325a5791b12d3e9f65f9dece20d90d268249f94566e49dc584f11ba76b8f7cba7645e0787ca6cc1d1173c49a11f1db22f265c8a361a8a016fabe22244dee9c7b3134004426444a978abdb23884302934ea9b843568b",

        "7eef364b325c2b67dc56816101cdc232abd3719d214f215dc60a2a65103734cd3e251185e0edf946f86117e344ced73e3dbeb51597bf439aa995ce4509ca2dd7b332b3ddf218ba3fd78370908381568e35fdf26f69cf4ddfa49c0873de5136751bd9cce2b264c95b6e1caf0e0f6a8c96f22bebc5c0c3114031c60ff86c46e6d4",

        "71ff52cdceb78f1ccb564170ed720d993f9967b5812d4f2b4c2aa06c67241c79432c787752fdc43bf0686ef55eeb8a4e0cc78ccd29dbbc9f976d6c8938f2ce2b8a11389b95a12298c9bea1255b28099ed66049d46ceb4be9076506a001a8017311fe062df6ec7da5d399678d6494a5a90ff20b6c7699775ee0a3e1ae8411272a",

        "931f9f27342a3fb466b5759e2c04c2b88804c32f15b353868587296baa48245015e0205ebe5cacc26446f5924535642df3eea7fed807e91743432dfb3678a175526b7ae796022794e5f9315f5b511d5fcbfad74c2f0868e0635bc3ee975973b07c1ef5b44fb7027ff1d67ce9c2b45db75492070fe75719a0bd3d97a868533189",

        "76bfa8189e12dd2f1f1d0298d55566a9b553898b707ad61535f3e6590ec2cdc246664eed4ecceb31466e9008f20a78460cfa476375b1d3a9f9ff57285c7f5d75cface1ddef0ac847272332ca6986e17f5491bb1d5ef3ae4c2daf4663df92fe5b420f0af726db466eea2500b207b43b2121b03a70ac51e806127b329c5d9d18c2",

        "074e85d3cfba0449f6bc52f464dc4f17bf1a5852ddbcca8bb2a54b388642816d036b3218016ce9c0350ff5a674c96976ab4cbb552c2e5236ae875b0794baf2ddca95e041875aa83ac9c5666b59bbd78dfe252694cf234cf9d76d81865deef7c27e5994b9aeb7fcacdf7752903332f03715a7f26d8bb8b36f831a8687c3ac6ca6",

        "38dd35b20acbcf487f8481f993fd6c0be3bdf80d05e6921243e6f9c65c5775555da3d31a34a850411e10f295762eefb80e144d69e7014590e4b100a9f6f420189ec2ee736de2da19b2a676307a5d1f0e6bb41e351f95dbd26ea63b6a01f93613476a6253d37744632519a1441edae775039ff5f666a4df95ac62e0f96ac18654",

        "49123acc74b80776ab233f6e591106b02a45fdb097e05babd80f34464063201e2035e16f78bd89b85126bf7910132bf066c3f365806ba8fa433b43fadce8854134acefcbe5c8f72ae5cc807659b264e5a90064c317056bf224a2986c474be728f329e6e3b09d7b1fc5f1e1c725fb0ecfe088f694f2911c3546280566fe956318",

        "2d152b8bda5d0656bcd00906395ab627e9a18b6801bea23ec7fe16ca5c7eca5b538de92805d4342f0b87d91e1c8919bd6cf0455b456c4fe6f152b9ca1318beb86868e291cbe8a70fee82b11d2c17d5fe6981dea6b61c6d011ffbbaafb179c865181f1a5d59d99bb4cc946b5ecb7fbdaea44abf004581ba36cca99c84363d9532",

        "7ff29e07f84c124f5c9ed7d4cc8cbb1935a1d959570fa41c413cf2e669c99bc162189417fe079fae5a3d27bd55b067bb9fafd321fcb237f50b7f078d90d6a40f99990d01c43448b0256d5bcc9a8dfd0c6bc3aae7c1ea6ca195dd51799a91e7790289e14d5799ffbb23ae7689239c5450068ba306e9001736afefab9ded1651fc",

        "519b2ed6066516669a46f52b0ca40453e78cc4eecd7e6abf66f2cd1b3dd2d1658db2750f373e1b0901eef5ce026b51970646fbd6f1124978ef41258f10d40d5cc3438cf76b769f076f50de6007873e8141c8a58cecf8bd60ff98166a0b7555178227444ba87b858fa249dc00d8db9c793acb464fe93c3d65cbeba0d0fc08e4db",

        "9fa8b28dfdc1bb118e4d8083855414a765bfc9c3c4838a1d2ace09f678b539608d89e91567798a7fb2191c7e7210df1d83e24900e3450098d219e46c0cb3c59336e1ed0051e527d6823e9640f2723e785a70cac6d5f8de05939e990dcf9c37857bed749f27a8f18e4f1b2a0bba9d75edc05404c7ad717c7098092929527dddaf",

        "a77cdd0258c0b11823b8016b8e9cad5165dac84c2b511a6cb4b4610b3072f0d5d526aecc82ef6655e7912ee7de1cb670d15436760a4bdd3122cec12a39a9172147bb13546374e9c908bae87c46e3307c7b83ea8d5cf9d2c68b46572cdf8a4d80cce4d1434c84907afd6617ff138c8ff4f37a3ea5ad886609cf5f20b337e4f36e",

        "5432959845da53f83dc5ad22126c5f87ed54c9f4fc053eaa4357d0571d6241ef8ba1350334a4066494680d7118666ef5f10a289f6311d293dbf93f76f385f8e29095fb40c7dfd948667fcd44a497fb82d478dbd6238bb072cdbd929b94adad1f99ff61e2bfc4667f64a4b1299fb54edd8f53882d60c59d89d44853cba5270443",

        "5783f468f596d9965dfe4978db7e88ef8d7ab14c4886c9ee28a9094d82559a48b688ca4b3c8ae94c40ee9043d53bdff7a81da65f0a8807d4cb67192861705b86427a3aa301ea991ccd89f28404c00be4136f832da72472dfc46e875159f60ca3a2aa9733907b4285820059b7218289cd2e3f8f15356c05f006248cdad5948c97" };

    /**
     * Parsed license; null until init imports it, and while it is null most getters fall back to
     * empty properties or null values.
     */
    private License license = null;
    /**
     * Becomes true only when a node-locked license matches neither the node key nor the node.2 key
     * of this station.
     */
    private boolean nodeLockFailed = false;
    private Validator validator = null;
    /**
     * Starts as Invalid and is reassigned by init; getStatus and isExpired report it as it stands
     * after all of init's adjustments.
     */
    private LicenseStatus status = LicenseStatus.Invalid;
    /**
     * Holds the message of the last failure init recorded; getLicenseKey returns this text.
     */
    private String errorMessage = "";
    private StationInfo licenseHelper;
    /**
     * Set true as soon as a license file is present or copied in, before parsing and validation,
     * so it stays true even if those later fail; isLicensed returns it.
     */
    private boolean loaded = false;

    /**
     * Returns the license path in the configuration location, even if no file is there. If both
     * that file and the copy in the application base directory are temporary licenses and the
     * installed copy expires later, the installed copy replaces it. For example, expirationDate
     * 100 in the configuration copy and 200 in the installed copy sets override; the old file is
     * backed up, deleted and replaced by a rename. A missing file, an unreadable file or a
     * non-numeric date throws, is logged, and leaves both files untouched.
     */
    public static File getLicenseFile() {
        File localLicenseDir = new File(AppConfiguration.getApplicationBaseDir(),"license");
        File localLicenseFile = new File(localLicenseDir,"license.lic");
        
        File licenseDir = new File(AppConfiguration.getConfigurationFile(),"license");
        File licenseFile = new File(licenseDir,"license.lic");
        
        boolean override = false;
        try(FileInputStream originalStream = new FileInputStream(licenseFile);FileInputStream installedStream = new FileInputStream(localLicenseFile)) {
            Properties original = new Properties();
            original.load(originalStream);
            Properties replacement = new Properties();
            replacement.load(installedStream);
            // Only the temporary-and-temporary combination is compared; any other license type on
            // either side keeps the configuration file as it is.
            if ("temporary".equals(original.get("property_licenseType")) && "temporary".equals(replacement.get("property_licenseType"))) {
                override = Long.parseLong(original.getProperty("expirationDate")) < Long.parseLong(replacement.getProperty("expirationDate"));
            }
        } catch (Exception e) {
            log.warn("Attempt to import new license from installation directory.", e);
        }
        if (override) {
            try {
                // The backup is made before the delete, so the replaced license stays on disk
                // under a numbered backup name.
                LicenseUtils.backupLicenseFile(licenseFile);
                licenseFile.delete();
                localLicenseFile.renameTo(licenseFile);
            } catch (Exception e) {
                log.warn("Attempt to import new license from installation directory.", e);
            }
        }
        
        return licenseFile;
    }
    /**
     * Returns null both when no license has been imported and when the key is absent, so callers
     * cannot tell these cases apart.
     */
    private String getLicenseProperty(String string) {
        if (this.license == null) {
            return null;
        }
        return this.license.getProperty(string);
    }

    /**
     * An exception anywhere after the revocation step is reported to ErrorReporter and swallowed.
     * Fields keep whatever values were set before the failure; for example, if the import throws,
     * loaded is already true while license stays null.
     */
    @Override
    public void init() {
        try {
            File licenseFile = getLicenseFile();
            try {
                // Revocation only runs in manual mode. The whole file is read as text and searched
                // for either revoked string, and a failure to read or delete is only logged.
                if (ProductConfig.manualMode && licenseFile.exists()) {
                    String licenseFileContent;
                    licenseFileContent = org.apache.commons.io.FileUtils.readFileToString(licenseFile);
                   
                    if (licenseFileContent.contains(revokedHashA) || licenseFileContent.contains(revokedHashB)) {
                        licenseFile.delete();
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to delete license file", e);
            }
            // With no license in place, a legacy file at user.dir/license/license.lic is copied in
            // with its modification time kept. If that is missing as well, init stops with loaded
            // false, status Invalid and the message naming both paths.
            if (!licenseFile.exists()) {
                // Creates the directory so the copy below has somewhere to land.
                licenseFile.getParentFile().mkdirs();
                File oldLicenseFile = new File(System.getProperty("user.dir") + File.separatorChar + "license" + File.separatorChar + "license.lic");
                if (!oldLicenseFile.exists()) {
                    errorMessage = "Could not find legacy license file in " + licenseFile + " and in " + oldLicenseFile;
                    log.info(errorMessage);
                    loaded = false;
                    status = LicenseStatus.Invalid;
                    return;
                }
                com.torlelin.imagestudio.model.FileUtils.copyFile(oldLicenseFile, licenseFile);
                licenseFile.setLastModified(oldLicenseFile.lastModified());
            }
            loaded = true;

            // Calls getLicenseFile again, so its temporary-license import check runs a second time
            // before the bytes are decoded as UTF-8 and parsed.
            byte[] bs = FileUtils.readFileToByteArray(getLicenseFile());
            this.license = LicenseIO.importLicense(new String(bs, "UTF-8"));
            
            List<String> hashes = new ArrayList<String>();
            
            // On macOS the list stays empty. Elsewhere the fixed validationHashes come first,
            // followed by each hash returned by the registry.
            if (!OperatingSystemUtil.isOsx())
            {
                Set<String> machineHashes = LicenseRegistry.getInstance().syncSets(null);
                hashes = new ArrayList<String>();
                hashes.addAll(Arrays.asList(validationHashes));

                for (String hash : machineHashes) {
                    hashes.add(hash);
                }
            }

            // validate() gives the starting status, which the checks below may raise from Expired
            // to Valid or lower from Valid to Invalid.
            validator = new Validator(license, publicKeyModulus, hashes.toArray(new String[0]));
            status = validator.validate();
            // Fetched before the node checks, which need it to verify this station's key.
            licenseHelper = LicenseHelper.getStationInfo();
            
            // An Expired result is turned back into Valid when the advance property is "false" and
            // the validator still reports more than zero time left. getExpiryTime exits the
            // process if the validator throws.
            if (status == LicenseStatus.Expired) {
                if ("false".equalsIgnoreCase(getLicenseProperty("advance")) && getExpiryTime()>0) {
                    status = LicenseStatus.Valid;
                }
            } else 
                errorMessage = "License is expired";
            
            // A license with a node property is node-locked and must match this station through
            // node or node.2. Any other license must have licenseType evaluation or temporary; a
            // missing or different value makes it Invalid.
            if (status == LicenseStatus.Valid) {
                boolean isNodeLicense = getLicenseProperty("node") != null;
                if (isNodeLicense) {
                    // check if there's a second node key
                    String node2 = getLicenseProperty("node.2");
                    boolean verifyKey2 = false;
                    // node.2 is optional and is verified only when present; either key matching is
                    // enough.
                    if (node2 != null) {
                        verifyKey2 = licenseHelper.verifyKey(node2);
                    }
                    if (licenseHelper.verifyKey(getLicenseProperty("node")) || verifyKey2) {
                        nodeLockFailed = false;
                    } else {
                        status = LicenseStatus.Invalid;
                        errorMessage = "Node lock failure";
                        nodeLockFailed = true;
                    }
                } else {
                    // validate licenseType
                    String property = getLicenseProperty("licenseType");
                    log.info("License type: " + property);
                    // A missing licenseType takes this branch, so the message ends in "null".
                    if (property == null) {
                        status = LicenseStatus.Invalid;
                        errorMessage = "Unknown license type: " + property;
                    } else if (!property.equals("evaluation") && !property.equals("temporary")) {
                        Log4jConfig.getLogger(getClass()).debug("Unknown license type: " + property);
                        status = LicenseStatus.Invalid;
                        errorMessage = "Unknown license type: " + property;
                    }
                }
            }
        }catch(Exception e) {
            ErrorReporter.getInstance().logException(e);
        }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isLicensed() {
        return loaded;
    }

    /**
     * Returns the license's property object with additions. For evaluation or temporary licenses,
     * ANDROID, iOS, WP8 and BLACKBERRY are put as "true". EXPIRATIONDATE is put in every case as a
     * yyyy-MM-dd string from getExpirationDate. With no license, an empty Properties is returned
     * without these keys.
     */
    @Override
    public Properties getProperties() {
        if (license == null) {
            return new Properties();
        }

        Properties properties = license.getLicenseProperties();
        if (isActive() || isTemporary()) {
            properties.put("ANDROID", "true");
            properties.put("iOS", "true");
            properties.put("WP8", "true");
            properties.put("BLACKBERRY", "true");
        }

        properties.put("EXPIRATIONDATE", getExpirationDate());
        return properties;
    }

    /**
     * True only when licenseType is exactly "evaluation"; getProperties and getUsedDevices branch
     * on it.
     */
    @Override
    public boolean isActive() {
        return "evaluation".equals(getLicenseProperty("licenseType"));
    }
    public boolean isTemporary() {
        return "temporary".equals(getLicenseProperty("licenseType"));
    }

    /**
     * Converts the remaining milliseconds to whole days by integer division and adds them to
     * today's date. For example, 216,000,000 ms (2.5 days) truncates to 2, so the result is today
     * plus 2 days. With no validator the time is -1 ms, which truncates to 0 and yields today's
     * date.
     */
    private String getExpirationDate() {
        int timeLeft = (int) (getExpiryTime() / (1000 * 60 * 60 * 24));

        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, timeLeft);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date(c.getTimeInMillis()));
    }

    /**
     * Takes the count from the version property: "5" gives 5. A missing value, a non-numeric value
     * or any other throwable gives 1.
     */
    @Override
    public int getMaxDevices() {
        try {
            String versionString = getLicenseProperty("version");
            if (versionString == null) {
                return 1;
            }
            return Integer.parseInt(versionString);
        } catch (Throwable t) {
            return 1;
        }
    }

    /**
     * Returns the validator's remaining time measured from now, or -1 when init has not created a
     * validator. If the validator throws, the error is logged and the agent web server is shut
     * down, with any error from that ignored. The user then sees a license error naming the
     * support address and the JVM exits with code 1, so callers never receive the exception.
     */
    @Override
    public long getExpiryTime() {
        long timeRemaining = -1;
        if (validator != null) {
            try {
                timeRemaining = validator.getTimeRemaining(Calendar.getInstance().getTime());
            } catch (Exception e) {
                log.error("Could not get time left.", e);
                try {
                    AgentManager.getInstance().shutDownWebServer();
                } catch (Throwable e2) {
                }
                ReporterFacade.reportError("The license file you are using is not functional."+"Please contact "+ ProjectModel.getSupportEmail() +" for a new license.", "License Error");
                System.exit(1);
            }
        }

        return timeRemaining;
    }

    /**
     * Uses license directly rather than through getLicenseProperty, so it needs init to have
     * imported a license.
     */
    @Override
    public String getLicenseName() {
        return license.getLicenseSignatureString();
    }

    /**
     * Because init may turn Expired into Valid, this is true only for licenses that stayed expired
     * after the advance check.
     */
    @Override
    public boolean isExpired() {
        return status == LicenseStatus.Expired;
    }

    public boolean isNodeLockFailed() {
        return nodeLockFailed;
    }

    @Override
    public LicenseStatus getStatus() {
        return status;
    }

    /** Load license from a file */
    @Override
    public void loadFromFile(File file) {
        com.torlelin.imagestudio.model.FileUtils.copyFile(file, getLicenseFile());
        StudioConfiguration.getInstance2().setProperty("use.floating.license", "false");
        StudioConfiguration.getInstance2().setProperty("license.type", "legacy");
    }

    /**
     * Null until init gets past the file import and validation steps.
     */
    public StationInfo getLicenseHelper() {
        return this.licenseHelper;
    }

    /**
     * Same source as getProperties, but without the added platform flags and EXPIRATIONDATE.
     */
    public Properties getLicenseProperties(){
        if (license == null) {
            return new Properties();
        }
        return this.license.getLicenseProperties();
    }

    /**
     * Returns errorMessage as last set by init.
     */
    @Override
    public String getLicenseKey() {
        return errorMessage;
    }

    @Override
    public void apply(CloudServerLicenseInfo info) {
    }

    /**
     * Builds with ProductConfig.automationOnly always report 1. Otherwise Instances is parsed, so
     * "3" gives 3. When it is missing or empty, the result is 2 for evaluation licenses and 1 for
     * the rest. A value that does not parse is logged and leaves the result at 1.
     */
    @Override
    public int getUsedDevices() {
        if (ProductConfig.automationOnly) {
            log.info("Using uft version and the agent count is 1");
            return 1;
        }
        int usedDevices = 1;
        try {
            String s = getLicenseProperty("Instances");
            if (s != null && !s.isEmpty()) {
                usedDevices = Integer.valueOf(s);
            } else {
                // evaluation licenses without an instance count default to 2
                if (isActive()) {
                    usedDevices = 2;
                }
            }
        } catch (Exception e) {
            log.error("Failed to read instances", e);
        }

        return usedDevices;
    }

    @Override
    public String getLicenseType() {
        return null;
    }
}
