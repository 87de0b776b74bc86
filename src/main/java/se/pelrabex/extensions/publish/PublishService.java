/*
 * Publishes reports for one profile type, the type that getProfileType names. importProfile reads
 * a profile file into a PublishProfile, and publish can then take that profile together with an
 * upload target, a progress callback and option maps. Both steps signal failure with
 * PublishException.
 */
package se.pelrabex.extensions.publish;

import java.io.File;
import java.util.Map;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * Publishes models as reports through a profile.
 */
public interface PublishService {

    String getProfileType();

    PublishProfile importProfile(File profile) throws PublishException;

    void publish(PublishProfile profile, UploadProfile upload, ProgressCallback progress,
            Map<String, Object> properties, boolean interactive, Map<String, Object> extra) throws PublishException;
}
