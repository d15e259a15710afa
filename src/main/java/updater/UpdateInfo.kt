package updater
