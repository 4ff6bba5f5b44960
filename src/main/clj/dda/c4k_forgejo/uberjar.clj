(ns dda.c4k-forgejo.uberjar
  (:require [clojure.edn :as edn])
  (:import [org.yaml.snakeyaml Yaml]))

(defn- resource [api kind name m]
  (merge {"apiVersion" api "kind" kind "metadata" {"name" name}} m))

(defn- deployment [name image & env]
  (resource "apps/v1" "Deployment" name
            {"spec" {"selector" {"matchLabels" {"app" name}}
                     "template" {"metadata" {"labels" {"app" name}}
                                 "spec" {"containers" [{"name" name "image" image "env"
                                                        (for [[k v] (partition 2 env)]
                                                          {"name" k (if (map? v) "valueFrom" "value") v})}]}}}}))

(defn- service [name port]
  (resource "v1" "Service" name {"spec" {"selector" {"app" name} "ports" [{"port" port}]}}))

(defn- manifests [{:keys [fqdn postgres-db-user postgres-db-password]}]
  (let [user {"secretKeyRef" {"name" "forgejo-db" "key" "user"}}
        password {"secretKeyRef" {"name" "forgejo-db" "key" "password"}}]
    [(resource "v1" "Secret" "forgejo-db" {"stringData" {"user" postgres-db-user "password" postgres-db-password}})
     (deployment "postgres" "postgres" "POSTGRES_DB" "forgejo" "POSTGRES_USER" user "POSTGRES_PASSWORD" password)
     (service "postgres" 5432)
     (deployment "forgejo" "codeberg.org/forgejo/forgejo"
                 "FORGEJO__server__DOMAIN" fqdn "FORGEJO__server__ROOT_URL" (str "https://" fqdn)
                 "FORGEJO__database__DB_TYPE" "postgres" "FORGEJO__database__HOST" "postgres:5432"
                 "FORGEJO__database__NAME" "forgejo" "FORGEJO__database__USER" user "FORGEJO__database__PASSWD" password)
     (service "forgejo" 3000)
     (resource "networking.k8s.io/v1" "Ingress" "forgejo"
               {"spec" {"rules" [{"host" fqdn
                                  "http" {"paths" [{"path" "/" "pathType" "Prefix"
                                                    "backend" {"service" {"name" "forgejo" "port" {"number" 3000}}}}]}}]}})]))

(defn -main [& args]
  (if (not= 2 (count args))
    (println "c4k-forgejo {your configuration file} {your authorization file}")
    (let [m (apply merge (map (comp edn/read-string slurp) args))
          missing (remove m [:fqdn :postgres-db-user :postgres-db-password])]
      (if (seq missing)
        (apply println "Missing keys:" missing)
        (println (.dumpAll (Yaml.) (.iterator (manifests m))))))))
