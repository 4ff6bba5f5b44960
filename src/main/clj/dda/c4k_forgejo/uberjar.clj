(ns dda.c4k-forgejo.uberjar
  (:require [clojure.edn :as edn])
  (:import [org.yaml.snakeyaml Yaml]))

(defn- resource [api kind name m]
  (merge {"apiVersion" api "kind" kind "metadata" {"name" name}} m))

(defn- from-secret [name key]
  {"name" name "valueFrom" {"secretKeyRef" {"name" "forgejo-db" "key" key}}})

(defn- deployment [name image port env]
  (resource "apps/v1" "Deployment" name
            {"spec" {"selector" {"matchLabels" {"app" name}}
                     "template" {"metadata" {"labels" {"app" name}}
                                 "spec" {"containers" [{"name" name "image" image
                                                        "ports" [{"containerPort" port}] "env" env}]}}}}))

(defn- service [name port]
  (resource "v1" "Service" name {"spec" {"selector" {"app" name} "ports" [{"port" port}]}}))

(defn- manifests [{:keys [fqdn postgres-db-user postgres-db-password]}]
  [(resource "v1" "Secret" "forgejo-db" {"stringData" {"user" postgres-db-user "password" postgres-db-password}})
   (deployment "postgres" "postgres" 5432
               [{"name" "POSTGRES_DB" "value" "forgejo"}
                (from-secret "POSTGRES_USER" "user") (from-secret "POSTGRES_PASSWORD" "password")])
   (service "postgres" 5432)
   (deployment "forgejo" "codeberg.org/forgejo/forgejo" 3000
               [{"name" "FORGEJO__server__DOMAIN" "value" fqdn}
                {"name" "FORGEJO__server__ROOT_URL" "value" (str "https://" fqdn)}
                {"name" "FORGEJO__database__DB_TYPE" "value" "postgres"}
                {"name" "FORGEJO__database__HOST" "value" "postgres:5432"}
                {"name" "FORGEJO__database__NAME" "value" "forgejo"}
                (from-secret "FORGEJO__database__USER" "user") (from-secret "FORGEJO__database__PASSWD" "password")])
   (service "forgejo" 3000)
   (resource "networking.k8s.io/v1" "Ingress" "forgejo"
             {"spec" {"rules" [{"host" fqdn
                                "http" {"paths" [{"path" "/" "pathType" "Prefix"
                                                  "backend" {"service" {"name" "forgejo" "port" {"number" 3000}}}}]}}]}})])

(defn -main [& args]
  (if (not= 2 (count args))
    (println "c4k-forgejo {your configuration file} {your authorization file}")
    (let [[config auth] (map (comp edn/read-string slurp) args)
          missing (concat (remove config [:fqdn]) (remove auth [:postgres-db-user :postgres-db-password]))]
      (if (seq missing)
        (apply println "Missing keys:" missing)
        (println (.dumpAll (Yaml.) (.iterator (manifests (merge config auth)))))))))
